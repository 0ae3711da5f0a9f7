package app.zenvavan.protocol

import org.json.JSONObject

/** One decoded wire frame: JSON text, an audio packet, or a blob. */
sealed class Frame {
    class Json(val message: JSONObject) : Frame() {
        /**
         * Empty string when the message has no "t" field.
         */
        val type: String get() = message.optString("t")
    }

    class Audio(val seq: Int, val pcm: ShortArray) : Frame()
    class Data(val bytes: ByteArray) : Frame()
}
