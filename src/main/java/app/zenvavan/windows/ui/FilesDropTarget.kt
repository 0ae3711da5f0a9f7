/*
 * Compose drag-and-drop target that holds the shared dropping flag true while a drag hovers and
 * clears it on exit, end or drop. On a drop it passes the dropped files to sendFiles.
 */
package app.zenvavan.windows.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget

internal class FilesDropTarget(
    private val dropping: MutableState<Boolean>,
    private val state: FilesState,
    private val canUpload: MutableState<Boolean>,
) : DragAndDropTarget {

    override fun onEntered(event: DragAndDropEvent) { dropping.value = true }
    override fun onExited(event: DragAndDropEvent) { dropping.value = false }
    override fun onEnded(event: DragAndDropEvent) { dropping.value = false }

    override fun onDrop(event: DragAndDropEvent): Boolean {
        dropping.value = false
        val dropped = files(event)
        sendFiles(state, canUpload, dropped)
        // Returning false tells Compose an empty drop was not accepted, even though sendFiles
        // still ran.
        return dropped.isNotEmpty()
    }
}
