/*
 * Adapts a per-file key function to index form, looking each index up in items.
 */
package app.zenvavan.windows.ui

import app.zenvavan.windows.PhoneFile

internal class FileListKey(
    private val key: (PhoneFile) -> Any,
    private val items: List<PhoneFile>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
