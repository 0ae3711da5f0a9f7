/*
 * Sets Phone.windowActive only while the window is focused on the Messages tab, and rechecks
 * whenever either changes; when active, it passes a non-null Phone.viewing to markRead.
 */
package app.zenvavan.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.zenvavan.windows.ui.Nav
import app.zenvavan.windows.ui.Tab

@Composable
fun syncWindowActive(focused: Boolean) {
    LaunchedEffect(focused, Nav.tab) {
        Phone.windowActive = focused && Nav.tab == Tab.Messages
        if (Phone.windowActive) Phone.viewing?.let(Phone::markRead)
    }
}
