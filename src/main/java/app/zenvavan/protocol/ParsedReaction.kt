package app.zenvavan.protocol

/**
 * Plain value holder; equality and copy come from the data class.
 */
data class ParsedReaction(
    /** The reaction body itself. */
    val emoji: String,
    /** The reactor took the reaction back. */
    val removed: Boolean,
    val quoted: String,
)
