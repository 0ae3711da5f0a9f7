/*
 * Turns a grid index into its PhoneFile and passes FileCell that file, a selection flag and four
 * callbacks, each closed over that file.
 */
package app.zenvavan.windows.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import app.zenvavan.windows.PhoneFile

// Renders one grid cell; the cell is highlighted when its path is the selected one.
internal class FileGridItemContent(
    private val items: List<PhoneFile>,
    private val selected: String?,
    private val onSelect: (PhoneFile) -> Unit,
    private val onOpen: (PhoneFile) -> Unit,
    private val onDownload: (PhoneFile) -> Unit,
    private val onDownloadTo: (PhoneFile) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val f = items[index]
        // Arguments are positional: file, selected flag, then the select, open, download and
        // download-to handlers.
        FileCell(
            f,
            selected == f.path,
            { onSelect(f) },
            { onOpen(f) },
            { onDownload(f) },
            { onDownloadTo(f) },
        )
    }
}
