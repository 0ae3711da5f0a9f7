/*
 * Brings a window back each time the request counter changes to a positive value: it un-minimizes
 * the window, raises it and asks for focus.
 */
package app.zenvavan.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

@Composable
fun FrameWindowScope.restoreIfRequested(state: WindowState, showRequests: MutableIntState) {
    LaunchedEffect(showRequests.intValue) {
        // Zero, the starting count, triggers nothing.
        if (showRequests.intValue > 0) {
            state.isMinimized = false
            window.toFront()
            window.requestFocus()
        }
    }
}
