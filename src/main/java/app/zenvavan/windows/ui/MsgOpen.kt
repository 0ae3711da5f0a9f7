/*
 * Key selects the conversation's messages; address is used when it has none.
 */
package app.zenvavan.windows.ui

data class MsgOpen(val key: String, val address: String)
