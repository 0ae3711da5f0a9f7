/*
 * Adapts a per-file content-type function to index form by looking each index up in items.
 */
package app.zenvavan.windows.ui

import app.zenvavan.windows.PhoneFile

internal class FileListContentType(
    private val contentType: (PhoneFile) -> Any?,
    private val items: List<PhoneFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
