package app.zenvavan.windows.ui

import java.io.File

/**
 * Private, so usable only in this file; result and file may be null.
 */
private data class Progress(val done: Long, val total: Long, val result: String?, val file: File?)
