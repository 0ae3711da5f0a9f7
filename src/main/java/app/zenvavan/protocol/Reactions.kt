package app.zenvavan.protocol

/**
 * Reactions as SMS clients render them in plain text: a verb or emoji plus the quoted message, e.g.
 *   `Loved “…”`, `Reacted 👍 to “…”`, `👍 to “…”`, `Removed a heart from “…”` / `Removed ❤️ from “…”`.
 * On parse we require an emoji-shaped token in the emoji slots, so an ordinary sentence that merely
 * starts with one of those words is NOT mistaken for a reaction.
 */
object Reactions {
    val EMOJIS: List<String> = listOf("❤️", "👍", "👎", "😂", "‼️", "❓")

    private val verbs = linkedMapOf(
        "Loved" to "❤️", "Liked" to "👍", "Disliked" to "👎",
        "Laughed at" to "😂", "Emphasized" to "‼️", "Questioned" to "❓",
    )
    /** Nouns used in `Removed … from` texts → emoji. */
    private val removals = linkedMapOf(
        "a heart" to "❤️", "a like" to "👍", "a dislike" to "👎",
        "a laugh" to "😂", "an exclamation" to "‼️", "a question mark" to "❓",
    )
    private const val OPEN = """[“"«„]"""
    /**
     * The closing set also accepts “, so a quote that opens and closes with the left curly mark
     * still parses.
     */
    private const val CLOSE = """[”"»“]"""
    private val verbForm = Regex("""^(${verbs.keys.joinToString("|")}) $OPEN([\s\S]*)$CLOSE$""")
    /** `Reacted 👍 to “L1\nL2”`. */
    private val reactedForm = Regex("""^Reacted (\S{1,16}) to $OPEN([\s\S]*)$CLOSE$""")
    /** `👍 to “L1\nL2”` (emoji first, no verb). */
    private val googleForm = Regex("""^(\S{1,16}) to $OPEN([\s\S]*)$CLOSE$""")
    /** Removal: `Removed a heart from “…”` or `Removed ❤️ from “…”`. */
    private val removedForm =
        Regex("""^Removed (${removals.keys.joinToString("|")}|\S{1,16}) from $OPEN([\s\S]*)$CLOSE$""")

    /**
     * Parse a reaction text into (emoji, removed, quoted target line). Null = not a reaction — stored verbatim.
     * We require an emoji-shaped token in the emoji slot so ordinary messages that merely start with
     * `Reacted` or `Removed` are never swallowed.
     */
    fun parse(body: String): ParsedReaction? {
        val text = body.trim()
        // No form can be shorter than this; the shortest, an emoji, ` to ` and two quote marks, is
        // at least 8 characters.
        if (text.length < 6) return null
        // Every form needs an opening quote mark, so this check skips the regexes for most
        // ordinary messages.
        if (!(text.contains('“') || text.contains('"') || text.contains('«') || text.contains('„'))) return null

        verbForm.matchEntire(text)?.let { m ->
            return ParsedReaction(verbs.getValue(m.groupValues[1]), removed = false, quoted = m.groupValues[2])
        }
        removedForm.matchEntire(text)?.let { m ->
            val token = m.groupValues[1]
            // A known removal noun wins. Any other token must look like an emoji, or the next form
            // is tried.
            val emoji = removals[token] ?: token.takeIf { isEmoji(it) } ?: return@let
            return ParsedReaction(emoji, removed = true, quoted = m.groupValues[2])
        }
        reactedForm.matchEntire(text)?.let { m ->
            val emoji = m.groupValues[1].takeIf { isEmoji(it) } ?: return@let
            return ParsedReaction(emoji, removed = false, quoted = m.groupValues[2])
        }
        // `❤️ to “…”` puts the emoji first.
        googleForm.matchEntire(text)?.let { m ->
            val emoji = m.groupValues[1].takeIf { isEmoji(it) } ?: return@let
            return ParsedReaction(emoji, removed = false, quoted = m.groupValues[2])
        }
        return null
    }

    /**
     * The reaction text we store/send for [emoji]. [quoted] is trimmed and wrapped in curly quotes;
     * known emojis use their verb (or removal noun), others fall back to `Reacted … to` / `Removed … from`.
     */
    fun body(emoji: String, quoted: String, removed: Boolean = false): String {
        val q = "“${quoted.trim()}”"
        // Reverse lookup of the verb or noun, so the output parses back, e.g. ("❤️", " hi ") gives
        // `Loved “hi”`, or `Removed a heart from “hi”` when removed.
        return if (removed) "Removed ${removals.entries.firstOrNull { it.value == emoji }?.key ?: emoji} from $q"
        else verbs.entries.firstOrNull { it.value == emoji }?.let { "${it.key} $q" } ?: "Reacted $emoji to $q"
    }

    /**
     * Is [candidate] the message this reaction quotes? Whitespace is normalized first. An exact match counts;
     * a quote ending in `…` or `...` also matches a candidate that starts with the text before the ellipsis.
     * An empty quote matches nothing.
     */
    fun matches(quoted: String, candidate: String): Boolean {
        val q = quoted.squeeze(); val c = candidate.squeeze()
        if (q.isEmpty()) return false
        if (q == c) return true
        // Truncated quote: the part before the ellipsis is a prefix of the candidate.
        val cut = q.removeSuffix("…").removeSuffix("...")
        // The length check proves an ellipsis was stripped, e.g. quote `Hello wor…` matches `Hello
        // world`, but `…` alone matches nothing.
        return cut.length < q.length && cut.isNotEmpty() && c.startsWith(cut)
    }

    /**
     * Runs of spaces, tabs and newlines collapse to one space.
     */
    private fun String.squeeze(): String = trim().replace(Regex("\\s+"), " ")

    /**
     * The 16-character cap matches the `\S{1,16}` slots. Letters, digits, whitespace and quote or
     * sentence punctuation are rejected.
     */
    fun isEmoji(s: String): Boolean =
        s.isNotEmpty() && s.length <= 16 && s.all { !(it.isLetterOrDigit() || it.isWhitespace() || it in ".,;:!?\"'“”«»") }
}
