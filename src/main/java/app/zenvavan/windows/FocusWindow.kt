/*
 * Raises the given Compose window's AWT frame above other windows.
 */
package app.zenvavan.windows

import androidx.compose.ui.window.FrameWindowScope

fun focusWindow(frameWindow: FrameWindowScope) {
    frameWindow.window.toFront()
}
