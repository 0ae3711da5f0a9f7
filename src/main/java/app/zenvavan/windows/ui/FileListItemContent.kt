/*
 * Draws one lazy-list row by looking up the file at the given index and passing FileRow that file,
 * its selection state and callbacks already bound to it.
 */
package app.zenvavan.windows.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.zenvavan.windows.PhoneFile

class FileListItemContent(
    private val items: List<PhoneFile>,
    private val showFolder: Boolean,
    private val selected: String?,
    private val onSelect: (PhoneFile) -> Unit,
    private val onOpen: (PhoneFile) -> Unit,
    private val onDownload: (PhoneFile) -> Unit,
    private val onDownloadTo: (PhoneFile) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val file = items[index]
        // Rows match the selection by path, and a null selection matches no row.
        val isSelected = selected == file.path
        // Keying on both the callback and the file keeps the same lambda across recompositions, so
        // FileRow gets a new one only when either changes.
        val onSelectAction = remember(onSelect, file) { { onSelect(file) } }
        val onOpenAction = remember(onOpen, file) { { onOpen(file) } }
        val onDownloadAction = remember(onDownload, file) { { onDownload(file) } }
        val onDownloadToAction = remember(onDownloadTo, file) { { onDownloadTo(file) } }

        FileRow(
            file = file,
            showFolder = showFolder,
            selected = isSelected,
            onSelect = onSelectAction,
            onOpen = onOpenAction,
            onDownload = onDownloadAction,
            onDownloadTo = onDownloadToAction
        )
    }
}
