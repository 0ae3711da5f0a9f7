package app.zenvavan.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.windows.CallEntry
import app.zenvavan.windows.Phone
import app.zenvavan.windows.Settings

@Composable
fun CallsScreen() {
    val calls = remember(Phone.version) { Phone.store.calls() }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Text("Calls", style = MaterialTheme.typography.titleLarge,
                 modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
            if (calls.isEmpty()) {
                Text("No calls yet.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                     modifier = Modifier.padding(horizontal = 20.dp))
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(calls) { entry ->
                    CallLine(entry, Phone.store.nameFor(entry.number) ?: entry.name ?: entry.number) {
                        IconButton({ Phone.dial(entry.number, entry.sim) }) { Icon(Icons.Filled.Call, "Call back") }
                        IconButton({ Nav.text(entry.number) }) { Icon(Icons.AutoMirrored.Filled.Chat, "Text") }
                        IconButton({ Nav.person(entry.number) }) { Icon(Icons.Filled.Person, "Contact") }
                    }
                }
            }
        }
        Box(Modifier.fillMaxHeight().width(1.dp).background(MaterialTheme.colorScheme.outlineVariant))
        Dialer(Modifier.width(320.dp).fillMaxHeight())
    }
}

/** One call log line: type icon, [title], then number, time, duration and SIM; [actions] at the end. */
@Composable
internal fun CallLine(entry: CallEntry, title: String, actions: @Composable RowScope.() -> Unit = {}) {
    val (icon, tint) = when (entry.type) {
        "missed" -> Icons.AutoMirrored.Filled.CallMissed to Brand.error
        "out" -> Icons.AutoMirrored.Filled.CallMade to Brand.ok
        else -> Icons.AutoMirrored.Filled.CallReceived to MaterialTheme.colorScheme.primary
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, entry.type, Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
                 color = if (entry.type == "missed") Brand.error else MaterialTheme.colorScheme.onSurface)
            val details = listOfNotNull(
                entry.number.takeIf { it != title },
                "${dayTitle(entry.time)} ${"%tR".format(entry.time)}",
                entry.duration.takeIf { it > 0 }?.let { callDuration(it.toLong()) },
                callSimLabel(entry.sim),
            )
            Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall,
                 color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        actions()
    }
}

/** The label of the SIM in [slot], shown only on a dual-SIM phone. */
internal fun callSimLabel(slot: Int?): String? =
    if (Phone.dualSim) Phone.sims.find { it.slot == slot }?.label else null

/** m:ss, or h:mm:ss from an hour on. */
internal fun callDuration(seconds: Long): String =
    if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)

@Composable
private fun Dialer(modifier: Modifier) {
    var number by remember { mutableStateOf("") }
    var sim by remember { mutableStateOf(Settings.preferredSim) }
    LaunchedEffect(Nav.keypad) {
        Nav.keypad?.let { number = it; Nav.keypad = null }
    }
    Column(modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        OutlinedTextField(number, { number = it }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("Number") },
            textStyle = MaterialTheme.typography.titleLarge,
            trailingIcon = {
                IconButton({ number = number.dropLast(1) }, enabled = number.isNotEmpty()) {
                    Icon(Icons.AutoMirrored.Filled.Backspace, "Backspace")
                }
            })
        Spacer(Modifier.height(16.dp))
        CallKeypad { number += it }
        if (Phone.dualSim) {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Phone.sims.forEach { s ->
                    FilterChip(sim == s.slot, { sim = s.slot }, label = { Text(s.label) })
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Button({ Phone.dial(number, sim.takeIf { Phone.dualSim }) }, enabled = number.isNotBlank(),
               modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Icon(Icons.Filled.Call, null)
            Spacer(Modifier.width(8.dp))
            Text("Call")
        }
    }
}

/** The 12 keys 1-9, *, 0, #. */
@Composable
internal fun CallKeypad(onKey: (Char) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("123", "456", "789", "*0#").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { key ->
                    FilledTonalButton({ onKey(key) }, Modifier.size(72.dp, 52.dp)) {
                        Text("$key", fontSize = 20.sp)
                    }
                }
            }
        }
    }
}
