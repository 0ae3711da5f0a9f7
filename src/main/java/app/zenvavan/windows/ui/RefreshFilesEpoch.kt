package app.zenvavan.windows.ui

import androidx.compose.runtime.MutableIntState
import app.zenvavan.windows.PhoneFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * While connected, resets the phone file session on the IO dispatcher and then
 * bumps the epoch; does nothing otherwise.
 */
internal suspend fun refreshFilesEpoch(connected: Boolean, epoch: MutableIntState) {
    // The epoch rises only after reset returns, so its observers always see the reset session.
    if (connected) { withContext(Dispatchers.IO) { PhoneFiles.reset() }; epoch.intValue++ }
}
