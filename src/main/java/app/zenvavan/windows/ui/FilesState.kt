package app.zenvavan.windows.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.zenvavan.windows.FileCache
import app.zenvavan.windows.PhoneFile
import app.zenvavan.windows.PhoneFiles

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/** Navigation + transfer + sort/view state for the Files screen. */
internal object FilesState {
    var category by mutableStateOf<String?>("recent")
    var crumbs by mutableStateOf(listOf(StorageRoot))
    var sort by mutableStateOf("date")
    var query by mutableStateOf("")  // the search box's current (live) text
    var applied by mutableStateOf("") // the search that's actually run

    /** Per-view list/grid choice; an unset view falls back to its default. */
    val grid = mutableStateMapOf<String, Boolean>()

    /** Every file action — downloads and uploads — in one ordered, directional list. */
    val transfers = mutableStateListOf<TransferItem>()

    /**
     * SupervisorJob keeps one worker's failure from cancelling the other workers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Downloads run two at a time; uploads one.
    private val downloads = Channel<TransferItem>(Channel.UNLIMITED)
    /**
     * Unbounded, so trySend below never fails for lack of space.
     */
    private val uploads = Channel<TransferItem>(Channel.UNLIMITED)

    init {
        // Both download workers read the same channel, so each item goes to exactly one of them.
        repeat(2) { worker(downloads) }
        worker(uploads)
    }

    val viewKey: String get() = category ?: "folder" // the folder browser shares one list/grid pref
    /**
     * Images and videos default to grid; every other view defaults to list.
     */
    val isGrid: Boolean get() = grid[viewKey] ?: (category == "images" || category == "videos")

    private fun clearSearch() {
        query = ""
        applied = ""
    }

    /** A sidebar category: switch to that category and clear the search box. */
    fun show(category: String) {
        clearSearch()
        this.category = category
    }

    /** The storage button: leaves the category view, or, when already browsing, returns to the storage root. */
    fun showStorage() {
        clearSearch()
        if (category != null) category = null else crumbs = listOf(StorageRoot)
    }

    fun open(folder: PhoneFile) {
        clearSearch()
        // Opening a folder from a category view restarts the path at the storage root.
        crumbs = (if (category == null) crumbs else listOf(StorageRoot)) + Crumb(folder.path, folder.name)
        category = null // browsing leaves the category view
    }

    fun goTo(index: Int) {
        clearSearch()
        // Index 0 keeps only the storage root; a negative index throws.
        crumbs = crumbs.take(index + 1)
    }

    /** Drains one direction's queue: start a transfer and wait for it to finish. */
    private fun worker(queue: Channel<TransferItem>): Job = scope.launch {
        for (item in queue) {
            if (item.dropped) continue // removed from the list before its turn came
            // Start it, then poll its progress until it finishes.
            val transfer = runCatching { item.start() }.getOrNull() ?: continue
            item.transfer = transfer
            if (item.dropped) transfer.cancel() // dismissed in the gap between start() and the assignment
            // The worker stays busy until this finishes, which caps how many run at once in each
            // direction.
            while (!transfer.finished) delay(100)
            if (item.opens != null && transfer.succeeded) transfer.file?.let { openFile(it) }
        }
    }

    /** Views a file: downloads it into the cache and opens it. Already cached opens instantly. */
    fun view(file: PhoneFile) {
        if (file.isFolder) return
        FileCache.cached(file)?.let { openFile(it); return }
        // Only one in-flight download per path; a finished one doesn't block a retry.
        if (transfers.any { it.opens == file.path && !it.finished }) return // already downloading
        val item = TransferItem(file.name, isUpload = false, opens = file.path) {
            PhoneFiles.download(file, FileCache.folderFor(file))
        }
        // Newest transfers go first.
        transfers.add(0, item)
        downloads.trySend(item)
    }

    fun download(file: PhoneFile, folder: File) {
        if (file.isFolder) return
        val item = TransferItem(file.name, isUpload = false) {
            PhoneFiles.download(file, folder)
        }
        transfers.add(0, item)
        downloads.trySend(item)
    }

    fun upload(files: List<File>) {
        for (file in files) {
            val item = TransferItem(file.name, isUpload = true) {
                PhoneFiles.upload(file)
            }
            transfers.add(0, item)
            uploads.trySend(item)
        }
    }

    /** Dismisses the finished transfers; in-flight ones stay. */
    fun clearFinished() {
        transfers.removeAll { it.finished }
    }
}
