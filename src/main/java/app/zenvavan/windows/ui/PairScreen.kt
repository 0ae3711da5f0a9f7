package app.zenvavan.windows.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.zenvavan.windows.PairingOffer
import app.zenvavan.windows.Phone
import app.zenvavan.windows.computerName

/** Shown while no phone is paired: a pairing offer as a QR code for the phone to scan. */
@Composable
fun PairScreen() {
    // Bumped by Try again, which makes a new offer.
    var attempt by remember { mutableIntStateOf(0) }
    var offer by remember { mutableStateOf<PairingOffer?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    DisposableEffect(attempt) {
        // onPaired runs on a background thread, whether the phone connected or was found nearby.
        val made = runCatching { PairingOffer { received -> Phone.pair(received.link, received.phoneName) } }
        offer = made.getOrNull()
        failure = made.exceptionOrNull()?.let { it.message ?: it.toString() }
        OfferDisposer(made.getOrNull())
    }
    val qr = remember(offer) { offer?.qr()?.toComposeImageBitmap() }
    val name = remember { computerName() }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
        Column(Modifier.width(460.dp).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
               verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Pair with your phone", style = MaterialTheme.typography.headlineSmall, color = Brand.Indigo)
            if (failure != null) {
                Text("Pairing can’t start: $failure", color = Brand.error, textAlign = TextAlign.Center)
                Button({ attempt++ }) { Text("Try again") }
            } else {
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface,
                        shadowElevation = 2.dp) {
                    qr?.let { Image(it, "Pairing QR code", Modifier.padding(12.dp).size(280.dp)) }
                }
                Text("Open Zenvavan on the phone, tap “Pair a computer” and scan this code. " +
                     "Keep the phone and this computer on the same Wi-Fi.",
                     style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                Text("This computer: $name", style = MaterialTheme.typography.bodySmall,
                     color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
