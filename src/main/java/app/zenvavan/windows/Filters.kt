package app.zenvavan.windows

import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat filters.
 *
 * - [blocked]: numbers whose conversations are always hidden.
 * - [spam]: hide unsaved senders whose messages look like ads.
 * - [hidden]: the hidden-conversations toggle.
 * - [pinned]: pinned conversations, shown at the top in this order.
 */
data class Filters(
    val blocked: List<String> = emptyList(),
    val spam: Boolean = true,
    val hidden: Boolean = false,
    val pinned: List<String> = emptyList(),
) {
    fun isBlocked(number: String): Boolean {
        val key = PhoneKey.of(number)
        // An empty key is never treated as blocked, even if a blocked entry also reduces to empty.
        if (key.isEmpty()) return false
        return blocked.any { PhoneKey.of(it) == key }
    }

    fun isPinned(key: String) = pinned.any { PhoneKey.of(it) == key }

    /** Pinned conversations keep the given order, others won't appear before them. */
    fun pinnedFirst(list: List<Conversation>): List<Conversation> {
        val rank = pinned.map { PhoneKey.of(it) }
        // Unpinned conversations rank Int.MAX_VALUE, and the stable sort keeps their order. With
        // pinned [b, a], the list [x, a, y, b] becomes [b, a, x, y].
        return list.sortedWith(compareBy { rank.indexOf(it.key).let { r -> if (r < 0) Int.MAX_VALUE else r } })
    }

    fun hides(conversation: Conversation): Boolean {
        if (isBlocked(conversation.address)) return true
        // Blocking is checked first, so a blocked number stays hidden even when pinned. A pinned
        // conversation is never hidden as spam.
        if (isPinned(conversation.key)) return false
        return spam &&
            conversation.name == null &&
            conversation.last.incoming &&
            !conversation.hasOutgoing && isAd(conversation.last.body)
    }

    fun toJson(): JSONObject = JSONObject()
        .put("blocked", JSONArray(blocked))
        .put("spam", spam)
        .put("hidden", hidden)
        .put("pinned", JSONArray(pinned))

    companion object {
        private val AD = Regex("(لغو|انصراف)(عدد)?11")

        private fun strings(json: JSONObject, key: String): List<String> =
            json.optJSONArray(key)?.let { list ->
                (0 until list.length()).map { list.getString(it) }
            } ?: emptyList()

        // Missing keys fall back to the constructor defaults, so spam filtering is on unless it is
        // stored as false.
        fun from(json: JSONObject) = Filters(
            blocked = strings(json, "blocked"),
            spam = json.optBoolean("spam", true),
            hidden = json.optBoolean("hidden", false),
            pinned = strings(json, "pinned"),
        )

        /** The same number saved in different formats keeps the same pinned spot. */
        fun pinId(address: String): String =
            address.filter { it.isDigit() }.let { digits -> if (digits.isEmpty()) address else digits.takeLast(10) }

        /**
         * Whether the body matches [AD] once Arabic-Indic and Persian digits
         * are folded to ASCII and everything but letters and digits is dropped.
         */
        fun isAd(body: String): Boolean =
            AD.containsMatchIn(
                body.map {
                    when (it) {
                        in '\u06F0'..'\u06F9' -> '0' + (it - '\u06F0')  // Persian
                        in '\u0660'..'\u0669' -> '0' + (it - '\u0660')  // Arabic-Indic
                        else -> it
                    }
                }
                    .filter { it.isLetterOrDigit() }
                    .joinToString(""),
            )
    }
}
