package app.zenvavan.windows

/**
 * The key that conversations, contacts, calls, blocks and pins are matched by. The spellings of one
 * number (+country code, leading 0, spaces, dashes) give its last ten digits, as [Filters.pinId]
 * keeps them; a sender with no digits keeps its name; an empty or hidden number gives "".
 */
object PhoneKey {
    fun of(number: String): String {
        val raw = number.trim()
        // Phones report a withheld number as empty or as a negative presentation code ("-1", "-2").
        if (raw.isEmpty() || raw.startsWith("-")) return ""
        val digits = raw.filter { it in '0'..'9' }
        return if (digits.isEmpty()) raw.lowercase() else digits.takeLast(10)
    }
}
