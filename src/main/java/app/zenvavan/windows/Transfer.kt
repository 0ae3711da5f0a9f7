package app.zenvavan.windows

import java.io.File
import java.net.Socket

/** The state of a file transfer. */
class Transfer(val name: String, val upload: Boolean) {
    @Volatile var total = 0L
    @Volatile var done = 0L
    /** null while under way; "done" when it succeeded, "cancelled" when cancelled, else why it failed. */
    @Volatile var result: String? = null
    @Volatile var file: File? = null
    @Volatile internal var socket: Socket? = null

    val finished get() = result != null
    val succeeded get() = result == "done"

    fun cancel() {
        // Only an unfinished transfer becomes "cancelled", so a "done" result is kept.
        if (result == null) result = "cancelled"
        // Closing the socket stops pending I/O; close errors are ignored.
        runCatching { socket?.close() }
    }
}
