/*
 * Connects, stops with an access error when the phone denies file access, then lists the first 100
 * matching files.
 */
package app.zenvavan.windows.ui

import app.zenvavan.windows.FilePage
import app.zenvavan.windows.PhoneFiles

internal suspend fun fetchFirstPage(category: String?, folder: Crumb, state: FilesState): FilePage {
    PhoneFiles.connect()
    if (!PhoneFiles.access) throw PhoneFiles.FilesException("access", "")
    // A category listing ignores the folder, so its path is passed as null.
    return PhoneFiles.list(category, if (category == null) folder.path else null,
        state.applied, state.sort, 0, 100)
}
