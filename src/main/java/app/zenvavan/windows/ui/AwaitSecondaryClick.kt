/*
 * Loops over pointer events in the Initial pass, so a secondary-button press is consumed before
 * descendant handlers receive it.
 */
package app.zenvavan.windows.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** Right-click presses are consumed and reported at the first change's position. */
internal suspend fun AwaitPointerEventScope.awaitSecondaryClick(onClick: (Offset) -> Unit) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            event.changes.forEach { it.consume() }
            // With no changes, the callback is skipped; the loop itself ends only when the
            // surrounding coroutine is cancelled.
            event.changes.firstOrNull()?.let { onClick(it.position) }
        }
    }
}
