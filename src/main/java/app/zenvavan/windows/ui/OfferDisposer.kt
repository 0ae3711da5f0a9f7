/*
 * Closes the held pairing offer when a disposable effect ends; a null offer is skipped.
 */
package app.zenvavan.windows.ui

import androidx.compose.runtime.DisposableEffectResult

import app.zenvavan.windows.PairingOffer

class OfferDisposer(private val offer: PairingOffer?) : DisposableEffectResult {
    override fun dispose() = offer?.close() ?: Unit
}
