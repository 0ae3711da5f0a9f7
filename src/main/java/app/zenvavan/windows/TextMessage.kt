/*
 * Represents one text message and converts it to and from a JSONObject. toJson writes the
 * direction as "box" set to "in" or "out", and leaves out the optional fields when they are null.
 * from reads that shape back, fills defaults for missing keys, and rejects records that lack an id
 * or an address.
 */
package app.zenvavan.windows

import app.zenvavan.protocol.ReactionRef
import org.json.JSONObject

/** A text message with its direction and the sender's label. */
data class TextMessage(
    val id: String,
    val address: String,
    val name: String?,
    val body: String,
    val time: Long,
    val incoming: Boolean,
    val status: String,
    val ref: String?,
    val sim: Int?,
    val read: Boolean,
    /** The reaction (tapback) to a message, when this text is one. */
    val reaction: ReactionRef? = null,
) {
    /** The conversation's key, taken from the address. */
    val conversation: String get() = PhoneKey.of(address)

    /**
     * The optional fields are written only when they are non-null, so from reads an absent key
     * back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("address", address)
        .put("body", body).put("time", time)
        .put("box", if (incoming) "in" else "out")
        .put("status", status).put("read", read)
        .also { if (name != null) it.put("name", name) }
        .also { if (ref != null) it.put("ref", ref) }
        .also { if (sim != null) it.put("sim", sim) }
        .also { if (reaction != null) it.put("reaction", reaction.toJson()) }

    companion object {
        /**
         * A missing time becomes the current clock and a missing box counts as "in". read defaults
         * to false for "in" and true otherwise. A name or ref that is the text "null" is treated
         * as absent.
         */
        fun from(json: JSONObject): TextMessage? {
            // Returns null when id is missing or empty; the address key must exist but may be
            // empty.
            val id = json.optString("id").takeIf { it.isNotEmpty() } ?: return null
            if (!json.has("address")) return null
            return TextMessage(
                id = id,
                address = json.optString("address"),
                name = json.optString("name").takeIf { it.isNotEmpty() && it != "null" },
                body = json.optString("body"),
                time = json.optLong("time", System.currentTimeMillis()),
                incoming = json.optString("box", "in") == "in",
                status = json.optString("status", "received"),
                ref = json.optString("ref").takeIf { it.isNotEmpty() && it != "null" },
                sim = if (json.has("sim")) json.optInt("sim") else null,
                read = json.optBoolean("read", json.optString("box", "in") != "in"),
                reaction = ReactionRef.fromJson(json.optJSONObject("reaction")),
            )
        }
    }
}
