/*
 * A conversation paired with the title MsgLists.build resolved and its pinned flag.
 */
package app.zenvavan.windows.ui

import app.zenvavan.windows.Conversation

class MsgRow(val conversation: Conversation, val title: String, val pinned: Boolean)
