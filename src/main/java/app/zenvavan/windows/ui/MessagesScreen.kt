package app.zenvavan.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.zenvavan.protocol.Reactions
import app.zenvavan.windows.Otp
import app.zenvavan.windows.Phone
import app.zenvavan.windows.PhoneKey
import app.zenvavan.windows.Settings
import app.zenvavan.windows.TextMessage
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Messages tab: the conversation list on the left, the open conversation or a new message on the right. */
@Composable
fun MessagesScreen() {
    var open by remember { mutableStateOf<MsgOpen?>(null) }
    var composing by remember { mutableStateOf(false) }

    // A tray click (Nav.text) asks for a conversation: open it and clear the request.
    LaunchedEffect(Nav.conversation) {
        val number = Nav.conversation ?: return@LaunchedEffect
        open = MsgOpen(PhoneKey.of(number), number)
        composing = false
        Nav.conversation = null
    }

    Row(Modifier.fillMaxSize()) {
        ConversationList(open?.key,
            onOpen = { open = it; composing = false },
            onNew = { open = null; composing = true })
        VerticalDivider()
        Box(Modifier.weight(1f).fillMaxHeight()) {
            val current = open
            when {
                composing -> NewMessage { number -> open = MsgOpen(PhoneKey.of(number), number); composing = false }
                current != null -> key(current) { ConversationPane(current) { open = null } }
                else -> Text("Choose a conversation", Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun ConversationList(selected: String?, onOpen: (MsgOpen) -> Unit, onNew: () -> Unit) {
    val version = Phone.version
    val filters = Phone.filters
    var lists by remember { mutableStateOf<MsgLists?>(null) }
    LaunchedEffect(version, filters) { lists = withContext(Dispatchers.Default) { buildLists(filters) } }

    var query by remember { mutableStateOf("") }
    var bodies by remember { mutableStateOf<Set<String>>(emptySet()) }
    LaunchedEffect(query, version) {
        bodies = if (query.isBlank()) emptySet() else withContext(Dispatchers.Default) { matchConversations(query.trim()) }
    }
    fun shown(rows: List<MsgRow>) = if (query.isBlank()) rows
        else rows.filter { it.conversation.key in bodies }

    Column(Modifier.width(320.dp).fillMaxHeight()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Messages", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onNew) { Icon(Icons.Filled.Edit, "New message") }
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            placeholder = { Text("Search") }, leadingIcon = { Icon(Icons.Filled.Search, null) }, singleLine = true)
        Phone.progress?.let { p ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text("Syncing texts ${p.texts}" + (if (p.textTotal > 0) " of ${p.textTotal}" else "") +
                        (if (p.callsDone) "" else " and the call log") + "…",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.size(4.dp))
                if (p.textTotal > 0) LinearProgressIndicator({ p.texts.toFloat() / p.textTotal }, Modifier.fillMaxWidth())
                else LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
        val l = lists ?: return@Column
        val inbox = shown(l.inbox)
        // Blocked and spam conversations show only when the hidden-conversations filter says so.
        val held = if (filters.hidden) shown(l.held) else emptyList()
        if (inbox.isEmpty() && held.isEmpty()) {
            Text(if (query.isBlank()) "No texts yet" else "Nothing found", Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(inbox, key = { "in:" + it.conversation.key }) { ConversationRow(it, it.conversation.key == selected, onOpen) }
            if (held.isNotEmpty()) {
                item(key = "held") {
                    Text("Hidden", Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                items(held, key = { "held:" + it.conversation.key }) { ConversationRow(it, it.conversation.key == selected, onOpen) }
            }
        }
    }
}

@Composable
private fun ConversationRow(row: MsgRow, selected: Boolean, onOpen: (MsgOpen) -> Unit) {
    val c = row.conversation
    Row(Modifier.fillMaxWidth()
        .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
        .clickable { onOpen(MsgOpen(c.key, c.address)) }
        .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (row.pinned) {
                    Icon(Icons.Filled.PushPin, "Pinned", Modifier.size(14.dp), tint = Brand.Violet)
                    Spacer(Modifier.width(4.dp))
                }
                Text(row.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (c.unread > 0) FontWeight.Bold else FontWeight.Normal)
                Text(shortTime(c.last.time), style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.last.body, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (c.unread > 0) Badge(containerColor = Brand.Magenta, contentColor = Color.White) { Text("${c.unread}") }
            }
        }
    }
}

/** A new message: a typed number, or a contact found by name. */
@Composable
private fun NewMessage(onPick: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    val version = Phone.version
    val typed = text.trim().takeIf { t -> t.any { it.isDigit() } && t.all { it.isDigit() || it in "+-() " } }
    val matches = remember(text, version) {
        val q = text.trim()
        if (q.isEmpty()) emptyList()
        else Phone.store.contacts().filter { it.name.contains(q, ignoreCase = true) }
            .flatMap { c -> c.numbers.map { c.name to it.first } }
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("New message", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.size(8.dp))
        OutlinedTextField(text, { text = it },
            Modifier.fillMaxWidth().onPreviewKeyEvent(NewMessageKeyHandler(typed, matches, onPick)),
            label = { Text("To: a number or a contact's name") }, singleLine = true)
        LazyColumn(Modifier.fillMaxSize()) {
            typed?.let { number -> item { PickRow("Text $number", null) { onPick(number) } } }
            items(matches) { (name, number) -> PickRow(name, number) { onPick(number) } }
        }
    }
}

@Composable
private fun PickRow(title: String, detail: String?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 10.dp)) {
        Text(title)
        detail?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
private fun ConversationPane(open: MsgOpen, onGone: () -> Unit) {
    // Phone.viewing names this conversation while it is on screen.
    DisposableEffect(open.key) {
        Phone.viewing = open.key
        ConversationPaneDisposable()
    }
    val version = Phone.version
    var thread by remember { mutableStateOf<MsgThread?>(null) }
    LaunchedEffect(version) { thread = withContext(Dispatchers.Default) { loadThread(open) } }
    val t = thread
    // On opening, and when new texts (or reactions) arrive, the conversation is read if the window is active.
    LaunchedEffect(t?.lastId, t?.unread) {
        if (t != null && t.unread > 0 && Phone.windowActive) Phone.markRead(open.key)
    }

    val address = t?.address ?: open.address
    var sim by remember { mutableStateOf<Int?>(null) }
    val chosenSim = sim ?: t?.lastSim ?: Settings.preferredSim
    val pinned = Phone.filters.isPinned(open.key)
    val blocked = Phone.filters.isBlocked(address)
    var confirmDelete by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                val name = remember(address, version) { Phone.store.nameFor(address) }
                Text(name ?: address, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (name != null) Text(address, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton({ Phone.dial(address, if (Phone.dualSim) chosenSim else null) }) { Icon(Icons.Filled.Call, "Call") }
            IconButton({ Nav.person(address) }) { Icon(Icons.Filled.Person, "Contact") }
            IconButton({ Phone.pin(address, !pinned) }) {
                Icon(if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin, if (pinned) "Unpin" else "Pin",
                    tint = if (pinned) Brand.Violet else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton({ Phone.block(address, !blocked) }) {
                Icon(Icons.Filled.Block, if (blocked) "Unblock" else "Block",
                    tint = if (blocked) Brand.error else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton({ confirmDelete = true }) { Icon(Icons.Filled.Delete, "Delete conversation") }
        }
        HorizontalDivider()

        val list = rememberLazyListState()
        val rows = t?.items.orEmpty()
        LaunchedEffect(t?.lastId) { if (rows.isNotEmpty()) list.scrollToItem(rows.lastIndex) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), list,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(rows, key = { it.key }) { item ->
                when (item) {
                    is MsgDay -> Text(item.title, Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center)
                    is MsgText -> Bubble(item, t?.reactions ?: MsgReactions.EMPTY)
                }
            }
        }
        HorizontalDivider()
        Composer(chosenSim, { sim = it }) { body -> Phone.sendText(address, body, if (Phone.dualSim) chosenSim else null) }
    }

    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text("Delete this conversation?") },
        text = { Text("Its texts are deleted on the phone too.") },
        confirmButton = {
            TextButton({ confirmDelete = false; Phone.deleteConversation(open.key); onGone() }) {
                Text("Delete", color = Brand.error)
            }
        },
        dismissButton = { TextButton({ confirmDelete = false }) { Text("Cancel") } },
    )
}

@Composable
private fun Bubble(item: MsgText, reactions: MsgReactions) {
    val m = item.message
    val mineSide = !m.incoming
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mineSide) Alignment.End else Alignment.Start) {
        Box(Modifier.widthIn(max = 480.dp)
            .pointerInput(m.id) { awaitPointerEventScope { awaitSecondaryClick { menuAt = it } } }) {
            Surface(shape = RoundedCornerShape(14.dp),
                color = if (mineSide) Brand.Indigo else MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = if (mineSide) Color.White else MaterialTheme.colorScheme.onSurface,
                modifier = if (m.status == "failed") Modifier.border(1.dp, Brand.error, RoundedCornerShape(14.dp)) else Modifier) {
                Text(m.body, Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
            }
            menuAt?.let { at ->
                Box(Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }) {
                    BubbleMenu(m, reactions) { menuAt = null }
                }
            }
        }
        if (item.badges.isNotEmpty()) Row(Modifier.offset(y = (-4).dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (b in item.badges) {
                // A badge of mine can be taken back by clicking it.
                Surface(shape = CircleShape,
                    color = if (b.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHighest,
                    modifier = if (b.mine) Modifier.clickable { Phone.react(m, b.emoji, removed = true) } else Modifier) {
                    Text(b.emoji, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(clock(m.time), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            when (m.status) {
                "sending" -> Text(" · Sending…", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                "failed" -> Text(" · Failed", style = MaterialTheme.typography.labelSmall, color = Brand.error)
            }
        }
    }
}

/** The right-click menu of a bubble: react or take back, copy the code, delete. */
@Composable
private fun BubbleMenu(m: TextMessage, reactions: MsgReactions, onClose: () -> Unit) {
    DropdownMenu(expanded = true, onDismissRequest = onClose) {
        Row(Modifier.padding(horizontal = 8.dp)) {
            for (emoji in Reactions.EMOJIS) {
                val mine = reactions.mine(m.id, emoji)
                TextButton({ Phone.react(m, emoji, removed = mine); onClose() },
                    Modifier.size(44.dp).then(if (mine) Modifier.background(
                        MaterialTheme.colorScheme.primaryContainer, CircleShape) else Modifier),
                    contentPadding = PaddingValues(0.dp)) { Text(emoji) }
            }
        }
        HorizontalDivider()
        Otp.code(m.body)?.let { code -> DropdownMenuItem({ Text("Copy code $code") }, { copy(code); onClose() }) }
        DropdownMenuItem({ Text("Delete") }, { Phone.deleteTexts(listOf(m.id)); onClose() })
    }
}

@Composable
private fun Composer(sim: Int?, onSim: (Int) -> Unit, onSend: (String) -> Unit) {
    var draft by remember { mutableStateOf("") }
    fun send() {
        if (draft.isBlank()) return
        onSend(draft.trim())
        draft = ""
    }
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (Phone.dualSim) {
            var choosing by remember { mutableStateOf(false) }
            Box {
                TextButton({ choosing = true }) { Text(Phone.sims.firstOrNull { it.slot == sim }?.label ?: "SIM") }
                DropdownMenu(choosing, { choosing = false }) {
                    for (s in Phone.sims) DropdownMenuItem({ Text(s.label) }, { onSim(s.slot); choosing = false })
                }
            }
            Spacer(Modifier.width(4.dp))
        }
        // Enter sends; Shift+Enter starts a new line.
        OutlinedTextField(draft, { draft = it },
            Modifier.weight(1f).onPreviewKeyEvent {
                if (it.key == Key.Enter && !it.isShiftPressed) {
                    if (it.type == KeyEventType.KeyDown) send()
                    true
                } else false
            },
            placeholder = { Text("Text message") }, maxLines = 5)
        IconButton(::send, enabled = draft.isNotBlank()) { Icon(Icons.AutoMirrored.Filled.Send, "Send") }
    }
}

private fun copy(text: String) = Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)

private fun clock(time: Long): String =
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()))

/** The list's time: the clock for today, else the thread's day title. */
private fun shortTime(time: Long): String =
    if (Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()) clock(time)
    else dayTitle(time)
