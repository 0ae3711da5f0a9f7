/*
 * Lists 100 files from offset with the first page's folder, query and sort rules, but without
 * reconnecting or checking access.
 */
package app.zenvavan.windows.ui

import app.zenvavan.windows.FilePage
import app.zenvavan.windows.PhoneFiles

internal suspend fun fetchNextPage(category: String?, folder: Crumb, state: FilesState, offset: Int): FilePage {
    return PhoneFiles.list(category, if (category == null) folder.path else null,
        state.applied, state.sort, offset, 100)
}
