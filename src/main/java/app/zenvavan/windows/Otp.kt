package app.zenvavan.windows

// Extracts one-time verification codes from message text.
object Otp {
    /**
     * Matched as substrings of the lowercased text, so "Code:" or "passcodes" also count.
     */
    private val KEYWORDS = listOf(
        "code", "otp", "pin", "password", "passcode", "verification",
        "کد", "رمز", "تایید", "تأیید", "یکبارمصرف", "یکبار مصرف",
    )
    /**
     * A run of exactly 4–8 digits: "12345" matches, a 10-digit run yields nothing.
     */
    private val NUMBER = Regex("(?<![0-9])[0-9]{4,8}(?![0-9])")

    fun code(text: String): String? {
        val lower = text.lowercase()
        // Only texts that mention one of the keywords are considered.
        if (KEYWORDS.none { lower.contains(it) }) return null
        // Fold Persian (۰-۹) and Arabic-Indic (٠-٩) digits so the regex matches them.
        val folded = buildString { lower.forEach { c ->
            append(when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c })
        } }
        // Only the first qualifying number is returned.
        return NUMBER.find(folded)?.value
    }
}
