package app.zenvavan.windows.ui

/** Loads the thread for the opened conversation. */
private suspend fun loadThread(open: MsgOpen) = MsgThread.load(open)
