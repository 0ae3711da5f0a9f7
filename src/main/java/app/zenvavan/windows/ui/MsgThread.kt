package app.zenvavan.windows.ui

import app.zenvavan.windows.Phone
import java.util.Calendar

/**
 * unread also counts folded reactions; lastId is the last shown message, null when none is shown.
 */
internal class MsgThread(
    val address: String,
    val items: List<MsgItem>,
    val reactions: MsgReactions,
    val lastId: String?,
    val unread: Int,
    val lastSim: Int?,
) {
    companion object {
        // Builds the visible items of a conversation: a day header before each new
        // day, then the messages that are not folded reactions.
        fun load(open: MsgOpen): MsgThread {
            val messages = Phone.store.messages(open.key)
            val reactions = MsgReactions.of(messages)

            val items = ArrayList<MsgItem>(messages.size + 16)
            // Days split at midnight in the default time zone.
            val cal = Calendar.getInstance()
            // -1 never matches a real day, so the first shown message always gets a header.
            var day = -1
            var last: String? = null
            for (m in messages) {
                if (m.id in reactions.hidden) continue
                cal.timeInMillis = m.time
                // DAY_OF_YEAR is at most 366, so this is unique per day: day 45 of year Y gives
                // Y*1000+45.
                val d = cal[Calendar.YEAR] * 1000 + cal[Calendar.DAY_OF_YEAR]
                if (d != day) {
                    day = d
                    // Prefixed so a day item and a message can never share a key.
                    items += MsgDay("day:$d", dayTitle(m.time))
                }
                items += MsgText(m, reactions.badges[m.id] ?: emptyList())
                last = m.id
            }
            // Address of the newest message, else the one the thread was opened with.
            return MsgThread(
                messages.lastOrNull()?.address ?: open.address, items, reactions, last,
                messages.count { it.incoming && !it.read },
                // SIM of the newest message that names one.
                messages.lastOrNull { it.sim != null }?.sim,
            )
        }
    }
}

/** The day header over a thread's messages: Today, Yesterday, the weekday within a week, else the date. */
internal fun dayTitle(time: Long): String {
    val day = Calendar.getInstance().apply { timeInMillis = time }
    val today = Calendar.getInstance()
    val days = java.time.temporal.ChronoUnit.DAYS.between(
        day.toInstant().atZone(day.timeZone.toZoneId()).toLocalDate(),
        today.toInstant().atZone(today.timeZone.toZoneId()).toLocalDate())
    return when {
        days == 0L -> "Today"
        days == 1L -> "Yesterday"
        days in 2..6 -> String.format("%tA", day)
        day[Calendar.YEAR] == today[Calendar.YEAR] -> String.format("%tB %<te", day)
        else -> String.format("%tB %<te, %<tY", day)
    }
}
