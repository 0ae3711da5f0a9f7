package app.zenvavan.protocol

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/** Serialized frame writer. Seals every payload once a cipher is set. */
class FrameWriter(output: OutputStream) {
    private val output = DataOutputStream(
        if (output is BufferedOutputStream) output else BufferedOutputStream(output, 8192)
    )
    /**
     * Guarded by the writer lock; wraps on Int overflow.
     */
    private var audioSeq = 0

    /** Once set, every frame is sealed; assignment is serialized on the
     *  writer lock via the setter. */
    var cipher: FrameCipher? = null
        /**
         * The setter takes the lock that every frame write holds, so a switch never lands
         * mid-frame.
         */
        @Synchronized set

    fun send(message: JSONObject) = sendJson(message.toString())

    /** Writes pre-encoded JSON text. */
    fun sendJson(text: String) {
        // Encoded outside the lock to keep the critical section short.
        val bytes = text.toByteArray(Charsets.UTF_8)
        synchronized(this) { write(Protocol.TYPE_JSON, bytes, bytes.size) }
    }

    fun send(type: String, vararg fields: Pair<String, Any?>) = send(json(type, *fields))

    /** Audio samples go out little-endian after a big-endian sequence number. */
    fun sendAudio(pcm: ShortArray, count: Int = pcm.size) {
        // 4 bytes plus 2 per sample: 320 samples gives 644 bytes. count must not exceed pcm.size.
        val buffer = ByteBuffer.allocate(4 + count * 2)
        synchronized(this) {
            // The sequence number and the write share one lock so numbers go out in order.
            buffer.putInt(audioSeq++)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until count) buffer.putShort(pcm[i])
            write(Protocol.TYPE_AUDIO, buffer.array(), buffer.capacity())
        }
    }

    fun sendData(bytes: ByteArray, count: Int = bytes.size) {
        synchronized(this) { write(Protocol.TYPE_DATA, bytes, count) }
    }

    /** Resets the audio sequence counter. */
    fun resetAudioSequence() {
        synchronized(this) { audioSeq = 0 }
    }

    private fun write(type: Int, payload: ByteArray, count: Int) {
        // Only called while holding the writer lock.
        val cipher = cipher
        if (cipher == null) {
            output.writeInt(1 + count)
            output.writeByte(type)
            output.write(payload, 0, count)
        } else {
            val inner = ByteArrayOutputStream(1 + count).also {
                it.write(type); it.write(payload, 0, count)
            }.toByteArray()
            val sealed = cipher.seal(inner)
            // The length counts the outer type byte plus ciphertext and tag: a 10-byte payload
            // seals 11 bytes into 27, so the header says 28.
            output.writeInt(1 + sealed.size)
            output.writeByte(Protocol.TYPE_SEALED)
            output.write(sealed)
        }
        output.flush()
    }

    companion object {
        /** Builds a message `{"t": type, ...}`. */
        fun json(type: String, vararg fields: Pair<String, Any?>): JSONObject {
            val obj = JSONObject().put("t", type)
            // Null values become JSONObject.NULL so the key is still written.
            for ((k, v) in fields) obj.put(k, v ?: JSONObject.NULL)
            return obj
        }
    }
}
