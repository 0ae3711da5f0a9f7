package app.zenvavan.protocol

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for sealed wire frames. The 12-byte nonce is four zero
 * bytes followed by a monotonic big-endian frame counter, so both
 * sides advance the same way in lockstep; the first sealed frame after
 * arming the cipher is sequence zero. Instances are stateful and not
 * thread-safe.
 */
class FrameCipher(key: ByteArray) {
    private val key = SecretKeySpec(key, "AES")
    private val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    private var counter = 0L

    /** Encrypts and authenticates `plain`, advancing the frame counter. */
    fun seal(plain: ByteArray): ByteArray {
        // Each seal uses the current counter, then advances it, so the third frame sealed uses
        // counter 2.
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce(counter++)))
        return cipher.doFinal(plain)
    }

    /** Verifies and decrypts `sealed`; throws on a bad tag or out-of-order frame. */
    fun open(sealed: ByteArray): ByteArray {
        // The counter advances on every open, so frames must be opened in exactly the order the
        // peer sealed them.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce(counter++)))
        return cipher.doFinal(sealed)
    }

    private fun nonce(counter: Long): ByteArray {
        val nonce = ByteArray(12)
        // Fills bytes 4 to 11 big-endian: counter 258 ends in bytes 0x01 0x02.
        for (i in 0 until 8) nonce[4 + i] = (counter ushr (56 - 8 * i)).toByte()
        return nonce
    }

    companion object {
        const val TAG_BITS = 128
        /**
         * Equals TAG_BITS / 8.
         */
        const val TAG_BYTES = 16
    }
}
