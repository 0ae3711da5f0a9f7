package app.zenvavan.windows.ui

import java.io.File

/**
 * result and file may be null.
 */
internal data class Progress(val done: Long, val total: Long, val result: String?, val file: File?)
