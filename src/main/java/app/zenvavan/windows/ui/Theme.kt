package app.zenvavan.windows.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val colors = lightColorScheme(
    primary = Brand.Indigo,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE6DEFF),
    onPrimaryContainer = Color(0xFF1B0066),
    secondary = Brand.Violet,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEEDCFF),
    onSecondaryContainer = Color(0xFF2B0052),
    tertiary = Brand.Magenta,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFD8EE),
    onTertiaryContainer = Color(0xFF3D0030),
    error = Brand.error,
    onError = Color.White,
)

@Composable
fun ZenvavanTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = colors, content = content)

/** The banner title for a refusal [code] from the phone. */
fun refusalTitle(code: String): String = when (code) {
    "wrong_key" -> "The phone no longer knows this computer"
    "version" -> "Update needed"
    "replaced" -> "Another computer took over"
    "license" -> "Not allowed by the phone’s licence"
    "subscription" -> "Not allowed by the phone’s subscription"
    else -> "The phone refused the connection"
}

/** A sentence explaining a refusal; [text], when given, is the phone's own message. */
fun refusalDetail(code: String, text: String?): String {
    val given = text?.takeIf { it.isNotBlank() }
    return when (code) {
        "wrong_key" -> "The phone no longer holds this computer’s pairing key. Forget the phone and pair again."
        "version" -> given ?: "This computer and the phone need the same version of Zenvavan. Update the older one."
        "replaced" -> "Another computer is now linked to the phone. Try again to take the link back."
        "license" -> given ?: "The phone’s Zenvavan licence doesn’t allow this computer."
        "subscription" -> given ?: "The phone’s Zenvavan subscription doesn’t allow this computer."
        else -> given ?: "The phone didn’t accept this computer ($code)."
    }
}
