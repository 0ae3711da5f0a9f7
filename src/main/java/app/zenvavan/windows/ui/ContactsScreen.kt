package app.zenvavan.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zenvavan.windows.Contact
import app.zenvavan.windows.Phone

@Composable
fun ContactsScreen() {
    val contacts = remember(Phone.version) { Phone.store.contacts() }
    var query by remember { mutableStateOf("") }
    var selection by remember { mutableStateOf<Selection?>(null) }
    var edit by remember { mutableStateOf<ContactEdit?>(null) }
    LaunchedEffect(Nav.person) {
        Nav.person?.let { selection = Selection(null, it); Nav.person = null }
    }
    val shown = remember(contacts, query) {
        val digits = query.filter(Char::isDigit)
        contacts.filter { c ->
            c.name.contains(query.trim(), ignoreCase = true) ||
                digits.isNotEmpty() && c.numbers.any { it.first.filter(Char::isDigit).contains(digits) }
        }
    }
    val contact = selection?.contact(contacts)

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(340.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceContainerLowest)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query, { query = it }, Modifier.weight(1f), singleLine = true,
                    placeholder = { Text("Search contacts") }, leadingIcon = { Icon(Icons.Filled.Search, null) })
                if (Phone.has("contact_edit"))
                    IconButton({ edit = ContactEdit() }) { Icon(Icons.Filled.PersonAdd, "Add contact") }
            }
            if (shown.isEmpty()) Text(if (contacts.isEmpty()) "No contacts yet." else "No contact matches.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                items(shown) { c ->
                    Row(Modifier.fillMaxWidth()
                        .background(if (c == contact) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                        .clickable { selection = Selection(c.id, c.numbers.firstOrNull()?.first ?: "", c.name) }
                        .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Initial(c.name, 36)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(c.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            c.numbers.firstOrNull()?.let {
                                Text(it.first, style = MaterialTheme.typography.bodySmall,
                                     color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
        Box(Modifier.fillMaxHeight().width(1.dp).background(MaterialTheme.colorScheme.outlineVariant))
        Box(Modifier.weight(1f).fillMaxHeight()) {
            val chosen = selection
            when {
                contact != null -> Details(contact) { edit = ContactEdit(contact) }
                chosen != null -> Column(Modifier.padding(24.dp)) {
                    Text(chosen.number, style = MaterialTheme.typography.headlineSmall)
                    Text("No contact has this number.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (Phone.has("contact_edit")) {
                        Spacer(Modifier.height(12.dp))
                        FilledTonalButton({ edit = ContactEdit(number = chosen.number) }) {
                            Icon(Icons.Filled.PersonAdd, null); Spacer(Modifier.width(8.dp)); Text("Add contact")
                        }
                    }
                }
                else -> Text("Choose a contact.", Modifier.align(Alignment.Center),
                             color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    edit?.let { e -> ContactDialog(e) { edit = null } }
}

@Composable
private fun Initial(name: String, size: Int) {
    Box(Modifier.size(size.dp).clip(CircleShape).background(Brand.Gradient), contentAlignment = Alignment.Center) {
        Text(name.take(1).uppercase(), color = Color.White,
             style = if (size > 40) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun Details(contact: Contact, onEdit: () -> Unit) {
    val numbers = contact.numbers.map { it.first }
    val calls = remember(contact, Phone.version) { Phone.store.callsWith(numbers) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Initial(contact.name, 64)
                Spacer(Modifier.width(16.dp))
                Text(contact.name, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                if (Phone.has("contact_edit"))
                    TextButton(onEdit) { Icon(Icons.Filled.Edit, null); Spacer(Modifier.width(6.dp)); Text("Edit") }
            }
            Spacer(Modifier.height(16.dp))
        }
        items(contact.numbers) { (number, label) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(number, style = MaterialTheme.typography.bodyLarge)
                    if (label.isNotEmpty()) Text(label, style = MaterialTheme.typography.bodySmall,
                                                 color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton({ Nav.keypad(number) }) { Icon(Icons.Filled.Call, "Call") }
                IconButton({ Nav.text(number) }) { Icon(Icons.AutoMirrored.Filled.Chat, "Text") }
            }
        }
        item {
            Spacer(Modifier.height(20.dp))
            Text("Recent calls", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            if (calls.isEmpty()) Text("None.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                      modifier = Modifier.padding(vertical = 8.dp))
        }
        items(calls) { CallLine(it, it.number) }
    }
}

/** Add ([edit].contact null) or change a contact on the phone; the list shows it once the phone re-syncs. */
@Composable
private fun ContactDialog(edit: ContactEdit, onClose: () -> Unit) {
    var name by remember { mutableStateOf(edit.contact?.name ?: "") }
    val drafts = remember {
        mutableStateListOf<NumberDraft>().apply {
            edit.contact?.numbers?.forEach { add(NumberDraft(it.first, it.second)) }
            if (isEmpty()) add(NumberDraft(edit.number, "Mobile"))
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (edit.contact == null) "Add contact" else "Edit contact") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                   verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true,
                                  label = { Text("Name") })
                drafts.forEach { d ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(d.number, { d.number = it }, Modifier.weight(1f), singleLine = true,
                                          label = { Text("Number") })
                        Spacer(Modifier.width(8.dp))
                        OutlinedTextField(d.label, { d.label = it }, Modifier.width(120.dp), singleLine = true,
                                          label = { Text("Label") })
                        IconButton({ drafts.remove(d) }) { Icon(Icons.Filled.Close, "Remove number") }
                    }
                }
                TextButton({ drafts.add(NumberDraft("", "Mobile")) }) { Text("Add number") }
            }
        },
        confirmButton = {
            TextButton({
                val numbers = drafts.filter { it.number.isNotBlank() }.map { it.number to it.label }
                Phone.saveContact(edit.contact?.id, name.trim(), numbers)
                onClose()
            }, enabled = name.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClose) { Text("Cancel") } },
    )
}
