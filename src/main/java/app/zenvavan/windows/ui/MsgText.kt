package app.zenvavan.windows.ui

import app.zenvavan.windows.TextMessage

// One message, with the reaction badges attached to it.
class MsgText(val message: TextMessage, val badges: List<MsgReactions.Badge>) : MsgItem {
    /**
     * Message ids never clash with day keys, which start with "day:".
     */
    override val key get() = message.id
}
