/*
 * Sends phone alerts to the system tray: missed calls, texts and info alerts each become a
 * notification, and a text also stores its number in the shared state.
 */
package app.zenvavan.windows

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

// Show phone alerts as tray notifications; incoming calls are not handled here.
fun watchAlerts(tray: TrayState, alerted: MutableState<String?>) {
    // Replaces any earlier onAlert handler.
    Phone.onAlert = { it.handle(tray, alerted) }
}

private fun Alert.handle(tray: TrayState, alerted: MutableState<String?>) = when (this) {
    is Alert.IncomingCall -> Unit
    is Alert.MissedCall -> tray.sendNotification(Notification("Missed call", who, Notification.Type.None))
    is Alert.Text -> {
        alerted.value = number
        // The body is cut to its first 240 characters.
        tray.sendNotification(Notification(title, body.take(240), Notification.Type.None))
    }
    is Alert.Info -> tray.sendNotification(Notification(title, body, Notification.Type.None))
}
