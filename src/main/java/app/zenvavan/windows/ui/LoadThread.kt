package app.zenvavan.windows.ui

/** Loads the thread for the opened conversation. */
internal suspend fun loadThread(open: MsgOpen) = MsgThread.load(open)
