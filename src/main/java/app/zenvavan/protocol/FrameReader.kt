/*
 * Decodes length-prefixed frames from a stream into Frame values, decrypting them once a cipher is
 * set. Each read takes a big-endian length that counts the type byte, then the type byte and the
 * payload. A sealed frame's first plaintext byte becomes the inner type. Plain and sealed frames
 * are never accepted together, so the cipher must be set at the point where the peer starts
 * sealing.
 */
package app.zenvavan.protocol

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/** Reads frames from a stream. */
class FrameReader(input: InputStream) {
    private val input = DataInputStream(
        if (input is BufferedInputStream) input else BufferedInputStream(input, 8192)
    )

    /** Once set, only sealed frames are accepted; sealed frames before that are rejected. */
    @Volatile
    var cipher: FrameCipher? = null

    /** Reads one frame; throws IOException on a malformed stream. */
    fun read(): Frame {
        val length = input.readInt()
        if (length < 1 || length > Protocol.MAX_SEALED_FRAME) throw IOException("bad frame length $length")
        var type = input.readUnsignedByte()
        var payload = ByteArray(length - 1).also { input.readFully(it) }
        // The local copy keeps one cipher for the whole read even if the field is reassigned
        // meanwhile.
        val cipher = cipher
        if ((type == Protocol.TYPE_SEALED) != (cipher != null)) {
            throw IOException("frame type $type out of place")
        }
        if (cipher != null) {
            val plain = cipher.open(payload)   // throws on a bad tag
            if (plain.isEmpty()) throw IOException("empty sealed frame")
            type = plain[0].toInt() and 0xff
            payload = plain.copyOfRange(1, plain.size)
        } else if (length > Protocol.MAX_FRAME) {
            throw IOException("bad frame length $length")
        }
        return when (type) {
            Protocol.TYPE_JSON -> Frame.Json(JSONObject(String(payload, Charsets.UTF_8)))
            Protocol.TYPE_AUDIO -> {
                if (payload.size < 4) throw IOException("short audio frame")
                val buffer = ByteBuffer.wrap(payload)
                val seq = buffer.int
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                // An 8-byte payload gives a sequence number from bytes 0-3 and (8-4)/2 = 2
                // samples; an odd trailing byte is ignored.
                Frame.Audio(seq, ShortArray((payload.size - 4) / 2) { buffer.short })
            }
            Protocol.TYPE_DATA -> Frame.Data(payload)
            else -> throw IOException("unknown frame type $type")
        }
    }
}
