package app.zenvavan.windows.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Zenvavan brand colours: indigo → violet → magenta, plus status colours. */
internal object Brand {
    /**
     * Packed as 0xAARRGGBB; the leading FF keeps every colour fully opaque.
     */
    val Indigo = Color(0xFF3A17C9)
    val Violet = Color(0xFF7B1FE0)
    val Magenta = Color(0xFFE91EBB)
    val ok = Color(0xFF1E9E5A)
    val warn = Color(0xFFE08A00)
    val error = Color(0xFFD23B3B)

    /** The brand gradient across indigo, violet and magenta. */
    val Gradient: Brush = Brush.linearGradient(colors = listOf(Indigo, Violet, Magenta))
}
