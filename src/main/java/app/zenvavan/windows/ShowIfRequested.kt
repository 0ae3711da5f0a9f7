/*
 * Turns a visibility flag on each time the request counter changes to a positive value; it never
 * turns the flag off.
 */
package app.zenvavan.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
fun showIfRequested(showRequests: MutableIntState, visible: MutableState<Boolean>) {
    LaunchedEffect(showRequests.intValue) {
        if (showRequests.intValue > 0) visible.value = true
    }
}
