package app.zenvavan.windows.ui

import app.zenvavan.windows.TextMessage

// A reaction is never a row of its own: it is folded into a badge on the
// message it targets, and the reaction message itself is hidden.
class MsgReactions private constructor(
    val hidden: Set<String>,
    val badges: Map<String, List<Badge>>,
) {
    // mine is true for reactions sent from this side.
    data class Badge(val emoji: String, val mine: Boolean)

    fun mine(id: String, emoji: String): Boolean = badges[id]?.any { it.mine && it.emoji == emoji } ?: false

    companion object {
        val EMPTY = MsgReactions(emptySet(), emptyMap())

        fun of(messages: List<TextMessage>): MsgReactions {
            // Skips building any sets when there is nothing to fold.
            if (messages.none { it.reaction != null }) return EMPTY
            val present = messages.mapTo(HashSet()) { it.id }
            val hidden = HashSet<String>()
            val badges = HashMap<String, MutableList<Badge>>()
            for (m in messages) {
                val r = m.reaction ?: continue
                // Only reactions whose target is in this list count.
                if (r.to !in present) continue
                // Failed sends are ignored.
                if (m.status == "failed") continue
                // Hidden even when it removes a badge, so undo messages never show as rows.
                hidden += m.id

                // Badge equality is emoji plus side, so the same emoji from several senders
                // collapses into one badge.
                val badge = Badge(r.emoji, !m.incoming)
                val list = badges.getOrPut(r.to) { ArrayList() }
                // Order matters: adding then removing one badge leaves the list empty, and empty
                // lists are dropped below.
                if (r.removed) list.remove(badge) else if (badge !in list) list += badge
            }
            // Our own badges sort after everyone else's.
            return MsgReactions(hidden, badges.filterValues { it.isNotEmpty() }.mapValues { (_, v) -> v.sortedBy { it.mine } })
        }
    }
}
