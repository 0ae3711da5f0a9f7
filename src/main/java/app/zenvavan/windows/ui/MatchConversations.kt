package app.zenvavan.windows.ui

import app.zenvavan.windows.Phone

/** Conversations matching the search query. */
internal suspend fun matchConversations(q: String): Set<String> = Phone.store.searchConversations(q)
