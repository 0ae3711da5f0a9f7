/*
 * Converts a reaction reference to and from JSON keyed by "id", "emoji" and "removed"; "removed"
 * is written only when it is true.
 */
package app.zenvavan.protocol

import org.json.JSONObject

data class ReactionRef(val to: String, val emoji: String, val removed: Boolean) {
    fun toJson(): JSONObject =
        JSONObject().put("id", to).put("emoji", emoji).apply {
            if (removed) put("removed", true)
        }

    companion object {
        fun fromJson(json: JSONObject?): ReactionRef? {
            json ?: return null
            // A missing or empty id or emoji, or the literal text "null", yields null; "removed"
            // defaults to false.
            val to = json.optString("id").takeIf { it.isNotEmpty() && it != "null" } ?: return null
            val emoji = json.optString("emoji").takeIf { it.isNotEmpty() && it != "null" } ?: return null
            return ReactionRef(to, emoji, json.optBoolean("removed"))
        }
    }
}
