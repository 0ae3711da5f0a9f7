package app.zenvavan.windows.ui

/** One row of the thread list: a date divider or a message bubble. */
internal sealed interface MsgItem {
    /**
     * Shared by dividers and bubbles, so every row carries a key.
     */
    val key: String
}
