/*
 * Adapts a per-file span function to the index-based span callback; the scope passes through
 * unchanged and each index is resolved against items.
 */
package app.zenvavan.windows.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import app.zenvavan.windows.PhoneFile

internal class FileGridSpan(
    private val span: (LazyGridItemSpanScope, PhoneFile) -> GridItemSpan,
    private val items: List<PhoneFile>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
