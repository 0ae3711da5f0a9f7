package app.zenvavan.windows.ui

import app.zenvavan.windows.Conversation

/**
 * title and pinned are fixed when the row is built.
 */
class MsgRow(val c: Conversation, val title: String, val pinned: Boolean)
