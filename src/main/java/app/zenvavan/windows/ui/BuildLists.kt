package app.zenvavan.windows.ui

import app.zenvavan.windows.Filters

/** Builds the message lists for the current filters. */
internal suspend fun buildLists(filters: Filters) = MsgLists.build(filters)
