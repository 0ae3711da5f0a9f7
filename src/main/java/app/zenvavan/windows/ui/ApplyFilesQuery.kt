package app.zenvavan.windows.ui

import kotlinx.coroutines.delay

/** Debounced: no request until the user stops typing. */
internal suspend fun applyFilesQuery(state: FilesState) {
    // A blank query clears the filter at once, with no delay.
    if (state.query.isBlank()) { state.applied = ""; return }
    delay(350L)
    // The trimmed text is applied, not the raw query.
    state.applied = state.query.trim()
}
