/*
 * Summarizes a thread by its last message; title falls back to address.
 */
package app.zenvavan.windows

data class Conversation(val key: String, val address: String, val name: String?, val last: TextMessage, val unread: Int, val hasOutgoing: Boolean) {
    val title get() = name ?: address
}
