package app.zenvavan.windows.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** An editable number whose label starts out as [sent]. */
class NumberDraft(number: String, val sent: String) {
    var number by mutableStateOf(number)
    /**
     * Starts equal to sent; editing label never changes sent.
     */
    var label by mutableStateOf(sent)
}
