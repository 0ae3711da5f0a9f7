package app.zenvavan.protocol

import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** Pairing-key handshake and key derivation helpers for the protocol-v2 channel. */
object Secure {
    private val random = SecureRandom()

    /** Authenticate the relay peer then switch both ends' streams to encrypted frames (client side). */
    fun clientHandshake(
        reader: FrameReader, writer: FrameWriter,
        secret: ByteArray, role: String, fields: JSONObject,
    ) {
        val nc = nonce()
        // JSONObject.put changes the caller's [fields] object as well.
        writer.send(fields.put("t", "hello").put("v", Protocol.VERSION).put("role", role).put("nc", encode(nc)))

        val ch = (reader.read() as? Frame.Json)?.message ?: throw IOException("expected challenge")
        if (ch.optString("t") != "challenge") throw IOException(ch.optString("msg", "expected challenge"))
        // The server nonce must be 16 bytes, the same size that nonce() produces.
        val ns = decode(ch.optString("ns"))?.takeIf { it.size == 16 } ?: throw IOException("bad challenge")

        val s = SecureSession(secret, role, nc, ns)
        // The server proves the key first, so the client's proof is never sent to a peer that
        // failed.
        if (!s.verify("server", decode(ch.optString("proof")))) {
            throw IOException("this phone doesn't hold the pairing key")
        }
        writer.send("auth", "proof" to encode(s.proof("client")))

        // Ciphers are installed only after both proofs, so every later frame is encrypted.
        val (send, recv) = s.clientCiphers()
        writer.cipher = send
        reader.cipher = recv
    }

    /**
     * Complete the server side of the handshake now that [hello] was already read. Writes the challenge,
     * verifies the client proof, and switches both streams to encrypted. Returns null on success, or a
     * human failure reason (no cipher installed) — so the caller can still notify the peer before closing.
     */
    fun serverHandshake(
        hello: JSONObject, reader: FrameReader, writer: FrameWriter, secret: ByteArray,
    ): String? {
        val role = hello.optString("role")
        val clientNonce = decode(hello.optString("nc"))?.takeIf { it.size == 16 } ?: return "bad hello"

        val serverNonce = nonce()
        val s = SecureSession(secret, role, clientNonce, serverNonce)
        // The server's proof goes out with the challenge, and the client checks it before
        // answering.
        writer.send("challenge", "ns" to encode(serverNonce), "proof" to encode(s.proof("server")))

        // Every failure reads as the wrong key, and no cipher is installed.
        val auth = (reader.read() as? Frame.Json)?.message ?: return WRONG_KEY
        if (auth.optString("t") != "auth") return WRONG_KEY
        if (!s.verify("client", decode(auth.optString("proof")))) return WRONG_KEY

        val (send, recv) = s.serverCiphers()
        writer.cipher = send
        reader.cipher = recv
        return null
    }

    const val WRONG_KEY = "wrong pairing key"

    /**
     * 32 random bytes give a 43-character unpadded URL-safe string.
     */
    fun newPairingKey(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32))

    /** Decodes a pairing key, or null if it isn't valid URL-safe Base64 of 32 bytes. */
    fun pairingKeyBytes(key: String): ByteArray? =
        runCatching { Base64.getUrlDecoder().decode(key) }.getOrNull()?.takeIf { it.size == 32 }

    fun nonce(): ByteArray = bytes(16)

    fun bytes(count: Int): ByteArray {
        val b = ByteArray(count)
        random.nextBytes(b)
        return b
    }

    /**
     * This uses the standard alphabet with padding, unlike the URL-safe pairing key.
     */
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun decode(text: String?): ByteArray? =
        text?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }

    /** The rendezvous id: SHA-256(pairing key), hex, truncated to 16 characters. */
    fun codeId(code: String): String {
        val sum = MessageDigest.getInstance("SHA-256")
            .digest(code.toByteArray(Charsets.UTF_8))
        // 16 hex characters are the first 8 bytes of the digest.
        return sum.joinToString("") { "%02x".format(it) }.take(16)
    }

    fun hkdf(secret: ByteArray, salt: ByteArray, label: String): ByteArray =
        hkdf(secret, salt, "zenvavan v2 $label".toByteArray(Charsets.UTF_8))

    /** HKDF-SHA256: extract, then the first expand block. */
    fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val prk = hmac(salt, secret)
        // Only T(1) = HMAC(PRK, info ‖ 0x01) is computed, so the output is always 32 bytes.
        return hmac(prk, info + byteArrayOf(1))
    }

    /** A short hex tag derived from the pairing key, so the raw key itself is never exposed. */
    fun pushTag(pairingKey: ByteArray): String {
        val info = "zenvavan-push".toByteArray(Charsets.UTF_8)
        // 4 bytes give an 8-character hex tag.
        return hmac(pairingKey, info).take(4).joinToString("") { "%02x".format(it) }
    }

    fun hmac(key: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(message)
    }
}
