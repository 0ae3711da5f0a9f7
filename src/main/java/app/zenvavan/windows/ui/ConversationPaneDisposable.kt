package app.zenvavan.windows.ui

import androidx.compose.runtime.DisposableEffectResult

import app.zenvavan.windows.Phone

/** Clear the open conversation when it leaves composition. */
internal class ConversationPaneDisposable : DisposableEffectResult {
    override fun dispose() {
        // Also runs when effect keys change, not just on leaving.
        Phone.viewing = null
    }
}
