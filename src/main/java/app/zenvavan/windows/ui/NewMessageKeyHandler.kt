package app.zenvavan.windows.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Enter picks the typed value, else the first match, else nothing; Enter is always consumed. */
internal class NewMessageKeyHandler(
    private val typed: String?,
    private val matches: List<Pair<String, String>>,
    private val onPick: (String) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        // Only KeyDown picks, so one press picks once; typed wins over matches.
        if (event.type == KeyEventType.KeyDown) (typed ?: matches.firstOrNull()?.second)?.let(onPick)
        // KeyUp is consumed too, so the field never sees Enter.
        return true
    }
}
