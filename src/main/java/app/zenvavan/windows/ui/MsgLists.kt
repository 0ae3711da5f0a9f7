package app.zenvavan.windows.ui

import app.zenvavan.windows.Filters
import app.zenvavan.windows.Phone
import app.zenvavan.windows.PhoneKey

class MsgLists(val inbox: List<MsgRow>, val held: List<MsgRow>) {
    companion object {
        // A conversation's title is its own name, else the name the call log has
        // for its number, else its stored title. Hidden conversations go to `held`,
        // the rest to `inbox` with pinned ones first.
        fun build(filters: Filters): MsgLists {
            val known = HashMap<String, String>()
            for (c in Phone.store.calls(Int.MAX_VALUE)) {
                // Only the first non-empty name seen for a number is kept.
                if (!c.name.isNullOrEmpty()) known.putIfAbsent(PhoneKey.of(c.number), c.name)
            }

            val all = Phone.store.conversations()
            val row = HashMap<String, MsgRow>(all.size * 2)
            for (c in all) {
                // Held conversations get rows too; a repeated key keeps only the last row built.
                row[c.key] = MsgRow(c, c.name ?: known[c.key] ?: c.title, filters.isPinned(c.key))
            }
            val (held, inbox) = all.partition { filters.hides(it) }
            // getValue throws for a key missing from `all`, but every conversation there got a row
            // above.
            return MsgLists(filters.pinnedFirst(inbox).map { row.getValue(it.key) }, held.map { row.getValue(it.key) })
        }
    }
}
