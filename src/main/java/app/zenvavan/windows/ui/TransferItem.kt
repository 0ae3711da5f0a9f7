package app.zenvavan.windows.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.zenvavan.windows.Transfer

/** One tracked transfer: a name, its direction, and the thunk that launches it. */
internal class TransferItem(
    val name: String,
    val isUpload: Boolean,
    val opens: String? = null,
    val start: () -> Transfer,
) {
    var transfer by mutableStateOf<Transfer?>(null)
    var dropped by mutableStateOf(false)

    /**
     * An item dropped before starting counts as finished; otherwise it follows its transfer.
     */
    val finished get() = dropped || transfer?.finished == true
    fun cancel() {
        // An item that never started is simply marked as dropped.
        dropped = transfer == null
        // Does nothing when no transfer was started.
        transfer?.cancel()
    }
}
