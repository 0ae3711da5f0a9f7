package app.zenvavan.windows.ui

/** A date divider over the messages behind it. */
internal class MsgDay(override val key: String, val title: String) : MsgItem
