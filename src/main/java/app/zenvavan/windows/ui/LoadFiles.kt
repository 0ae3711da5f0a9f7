package app.zenvavan.windows.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import app.zenvavan.windows.Phone
import app.zenvavan.windows.PhoneFile
import app.zenvavan.windows.PhoneFiles
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Loads the first page, then keeps appending pages as the user scrolls. It returns once paging
 * ends or fails, and throws if the coroutine is cancelled.
 */
internal suspend fun loadFiles(
    connected: Boolean,
    offered: Boolean,
    loadKey: Triple<String, String, String>,
    epoch: MutableIntState,
    busy: MutableState<Boolean>,
    shownKey: MutableState<Any?>,
    items: MutableState<List<PhoneFile>>,
    more: MutableState<Boolean>,
    category: String?,
    folder: Crumb,
    state: FilesState,
    canUpload: MutableState<Boolean>,
    phase: MutableState<Phase>,
    gridState: LazyGridState,
    listState: LazyListState,
) {
    // Only fetch while connected, offered and inside a live session.
    if (!connected || !offered || epoch.intValue == 0) {
        busy.value = false
        return
    }

    // A different selection (or a fresh session) starts clean; the same one keeps
    // its list so a Refresh re-pulls in place instead of flashing empty.
    if (shownKey.value != loadKey) {
        items.value = emptyList()
        more.value = false
        shownKey.value = loadKey
        // Start at the top: keyed rows would otherwise keep the old first row's spot in the new list.
        listState.requestScrollToItem(0)
        gridState.requestScrollToItem(0)
    }

    busy.value = true
    // Offset for the next page, counted in raw listing items including dropped duplicates, so it
    // tracks the listing's positions rather than items.value.size.
    var until = 0
    try {
        val page = withContext(Dispatchers.IO) {
            fetchFirstPage(category, folder, state)
        }
        canUpload.value = PhoneFiles.canUpload
        // Distinct by path: the grid keys its cells on path, and a listing may
        // report the same item twice - a duplicate key makes LazyVerticalGrid
        // throw IllegalArgumentException instead of showing the list.
        items.value = page.items.distinctBy { it.path }
        until = page.items.size
        // An empty page ends paging even if it claims more, or the loop could fetch forever.
        more.value = page.more && page.items.isNotEmpty()
        phase.value = Phase.Ready
        busy.value = false
    } catch (ce: CancellationException) {
        // Rethrown so a cancelled load stops quietly instead of showing Failed.
        throw ce
    } catch (e: Exception) {
        items.value = emptyList()
        more.value = false
        phase.value = if ((e as? PhoneFiles.FilesException)?.code == "access") {
            Phase.NoAccess
        } else {
            Phase.Failed(describe(e))
        }
        busy.value = false
        return
    }

    // Lazy scroll: when the last visible row comes within 24 items of the end,
    // fetch and append the next page. Additive - the already loaded prefix never
    // moves. A mid-page failure ends paging with an inline notice instead of an
    // error screen: the visible rows stay scrollable.
    while (more.value) {
        snapshotFlow {
            val lastVisible = if (state.isGrid) {
                gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            } else {
                listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            }
            // Example: with 100 rows loaded, this fires once index 76 or later is visible.
            lastVisible != null && lastVisible >= items.value.size - 24
        }.first { it }
        val next = try {
            withContext(Dispatchers.IO) {
                fetchNextPage(category, folder, state, until)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            more.value = false
            Phone.notice = describe(e)
            break
        }
        val seen = HashSet(items.value.map { it.path })
        // seen.add is false for paths already shown or repeated within this page.
        val fresh = next.items.filter { seen.add(it.path) }
        items.value = items.value + fresh
        until += next.items.size
        more.value = next.more && next.items.isNotEmpty()
    }
}
