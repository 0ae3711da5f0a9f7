/*
 * The desktop entry point. It keeps one running instance through a loopback socket, reads the
 * `--pair` and `--background` flags, and starts the phone link before building one Compose
 * application. That application holds a tray icon, the main window and a separate always-on-top
 * call window. A single `showRequests` counter is the shared state: later launches, the tray and
 * its menu all bump it, and effects keyed on it create the main window or bring it forward. `App`
 * shows the pairing screen until a phone is paired, then a navigation rail, status banners and the
 * tabs, which stay composed once they have been visited.
 */
package app.zenvavan.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Settings as SettingsIcon
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import app.zenvavan.windows.ui.Brand
import app.zenvavan.windows.ui.CallElsewhereBanner
import app.zenvavan.windows.ui.CallScreen
import app.zenvavan.windows.ui.CallsScreen
import app.zenvavan.windows.ui.ContactsScreen
import app.zenvavan.windows.ui.FilesScreen
import app.zenvavan.windows.ui.MessagesScreen
import app.zenvavan.windows.ui.Nav
import app.zenvavan.windows.ui.PairScreen
import app.zenvavan.windows.ui.SettingsScreen
import app.zenvavan.windows.ui.Tab
import app.zenvavan.windows.ui.ZenvavanTheme
import app.zenvavan.windows.ui.isHere
import app.zenvavan.windows.ui.refusalDetail
import app.zenvavan.windows.ui.refusalTitle

import java.awt.Dimension
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

import javax.imageio.ImageIO

import kotlin.concurrent.thread

/**
 * Keeps to one running instance. A second launch asks the running one, over the loopback port
 * recorded in `instance.port`, to show itself, and stops once it confirms. Otherwise this process
 * opens its own port and answers later launches. Returns whether this process should keep running.
 */
private fun singleInstance(onShow: () -> Unit): Boolean {
  val port = File(Settings.dir, "instance.port")
  // Ask the running instance, if there is one, to come forward; only its "zenvavan-ok" ends this launch.
  runCatching {
    // Any failure here is swallowed by runCatching and falls through to opening a server: a
    // missing file, text that is not a number, a refused connection, or no reply within the
    // one-second read timeout. `runCatching` and `use` are inline, so the `return false` below
    // leaves singleInstance itself.
    Socket(InetAddress.getLoopbackAddress(), port.readText().trim().toInt()).use { socket ->
      socket.soTimeout = 1000
      socket.getOutputStream().write("zenvavan-show\n".toByteArray())
      socket.getOutputStream().flush()
      val reader = socket.getInputStream().bufferedReader()
      // Any other reply, or none, leaves this launch running as the new instance.
      if (reader.readLine() == "zenvavan-ok") return false
    }
  }

  // Nobody answered: take a free port and record it for the next launch.
  runCatching {
    // Port 0 lets the system pick a free port, and binding to loopback accepts only connections
    // from this machine; the backlog is 4.
    val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    // This overwrites whatever port an earlier, no longer answering instance left behind.
    port.writeText("${server.localPort}")
    // As a daemon thread it does not hold the JVM open after the application exits.
    thread(name = "instance", isDaemon = true) {
      while (true) {
        // Each connection is wrapped on its own, so a timeout or a malformed client ends only that
        // connection and not the accept loop.
        runCatching {
          server.accept().use {
            it.soTimeout = 1000
            val asked = it.getInputStream().bufferedReader().readLine()
            if (asked == "zenvavan-show") {
              it.getOutputStream().write("zenvavan-ok\n".toByteArray())
              it.getOutputStream().flush()
              // onShow runs on this instance thread, not on the UI thread.
              onShow()
            }
          }
        }
      }
    }
  }
  // This is also reached when the server could not be opened; the process then runs without
  // answering later launches.
  return true
}

/** Stops the link to the phone and ends the application. */
private fun ApplicationScope.quit() {
  // The phone link is shut down before the Compose application is torn down.
  Phone.shutdown()
  exitApplication()
}

fun main(args: Array<String>) {
  // Bumped on every request to show the main window; the effects below are keyed on it.
  val showRequests = mutableIntStateOf(0)
  // The lambda is what later launches trigger. A false result means a running instance accepted
  // the show request, so this process ends before touching the phone link.
  if (!singleInstance { showRequests.intValue++ }) return

  val pairAt = args.indexOf("--pair")
  // Only `--pair <value>` pairs; a trailing `--pair` with no following argument is ignored.
  // Pairing happens before Phone.start.
  if (pairAt >= 0) args.getOrNull(pairAt + 1)?.let { Phone.pair(it) }
  // Start hidden in the tray, but only once there is a paired phone.
  val background = "--background" in args && Settings.paired

  Phone.start()
  // The store is flushed when the JVM shuts down, whatever path led there.
  Runtime.getRuntime().addShutdownHook(Thread { Phone.store.flush() })

  application {
    // Remembered, so the icon resource is decoded once for the application's lifetime.
    val painter = remember {
      BitmapPainter(ImageIO.read(Phone::class.java.getResource("/icon.png")).toComposeImageBitmap())
    }
    // Whether the main window exists right now.
    var showing by remember { mutableStateOf(!background) }
    val tray = rememberTrayState()

    // The conversation a tray notification pointed at; a click on the tray icon opens it.
    val alerted = remember { mutableStateOf<String?>(null) }
    // The id of the ringing call whose window was closed, so it stays closed.
    val declined = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so alert watching starts once and runs as long as the application does.
    LaunchedEffect(Unit) { watchAlerts(tray, alerted) }
    // The counter starts at 0, so on first composition this does nothing and a `--background`
    // start stays hidden. A later launch bumps the counter to 1, and this sets showing to true.
    LaunchedEffect(showRequests.intValue) {
      if (showRequests.intValue > 0) showing = true
    }
    Tray(
      icon = painter,
      state = tray,
      tooltip = if (Phone.connected) "Zenvavan · connected" else "Zenvavan",
      onAction = {
        alerted.value?.let(Nav::text); alerted.value = null
        showRequests.intValue++ },
    ) {
      Item("Open Zenvavan", onClick = { showRequests.intValue++ })
      CheckboxItem("Incoming calls", checked = Phone.incomingCalls,
                   onCheckedChange = Phone::allowIncomingCalls)
      Separator()
      Item("Quit Zenvavan", onClick = { quit() })
    }

    // When showing turns false, this Window leaves composition and is disposed rather than hidden.
    // Its remembered windowState goes with it, so reopening starts centred at 1180×780 again.
    if (showing) {
      val windowState = rememberWindowState(position = WindowPosition(Alignment.Center),
                                            size = DpSize(1180.dp, 780.dp))

      // Closing only hides the window when both keepRunning and paired are set; otherwise it quits
      // the whole application, tray included.
      Window(
        onCloseRequest = {
          // With "keep running" on, closing only hides the window to the tray.
          if (Settings.keepRunning && Settings.paired) { showing = false; Phone.windowActive = false }
          else quit()
        },
        state = windowState,
        title = "Zenvavan",
        icon = painter,
      ) {
        window.minimumSize = Dimension(920, 600)
        // This also runs when the window is recreated with a nonzero count, so a window reopened
        // from the tray is restored from minimized and brought to the front.
        LaunchedEffect(showRequests.intValue) {
          if (showRequests.intValue > 0) {
            windowState.isMinimized = false
            window.toFront()
            window.requestFocus()
          }
        }
        val focused = LocalWindowInfo.current.isWindowFocused
        syncWindowActive(focused)
        ZenvavanTheme { App() }
      }
    }

    // A call taken on this computer gets its own small window in the corner.
    val call = Phone.call?.takeIf { isHere(it) }
    // The window is suppressed only while the declined call is still ringing. If that same call id
    // later becomes active, the condition fails and the window appears again.
    if (call != null && !(call.state == "ringing" && declined.value == call.id)) {
      val windowState = rememberWindowState(position = WindowPosition(Alignment.BottomEnd),
                                            size = DpSize(360.dp, 640.dp))
      // The close handler reads the `call` captured in this composition, so it acts on the state
      // shown when it was composed.
      Window(
        // Closing a ringing call silences it; closing an active one only minimizes the window.
        onCloseRequest = {
          if (call.state == "ringing") { Phone.silence(); declined.value = call.id }
          else windowState.isMinimized = true
        },
        state = windowState,
        title = if (call.state == "ringing") "Incoming call" else "Call",
        icon = painter,
        resizable = false,
        alwaysOnTop = true,
      ) {
        // Keyed on the call id, so a new call raises the window but state changes within one call
        // do not.
        LaunchedEffect(call.id) { window.toFront() }
        ZenvavanTheme { CallScreen(call) }
      }
    }
  }
}

@Composable
fun App() {
  // Until paired, only the pairing screen is composed; no rail, banners or tabs.
  if (!Phone.paired) { PairScreen(); return }

  val snackbar = remember { SnackbarHostState() }
  // The effect restarts whenever Phone.notice changes. showSnackbar suspends until the snackbar is
  // dismissed or times out. The notice is cleared only if it still holds the same text, so a newer
  // notice set in the meantime is not wiped.
  LaunchedEffect(Phone.notice) {
    val text = Phone.notice ?: return@LaunchedEffect
    snackbar.showSnackbar(text)
    if (Phone.notice == text) Phone.notice = null
  }

  // Tabs stay composed once opened, so their state survives switching away.
  val visited = remember { mutableStateListOf(Nav.tab) }
  // The visited list only grows, so a tab opened once stays composed until App leaves composition.
  if (Nav.tab !in visited) visited += Nav.tab
  Scaffold(snackbarHost = { SnackbarHost(snackbar) },
           containerColor = MaterialTheme.colorScheme.background) { padding ->
    Row(Modifier.fillMaxSize().padding(padding), verticalAlignment = Alignment.Top) {
      Rail()
      Column(Modifier.fillMaxSize()) {
        Banners()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
          // Looping over Tab.entries in their fixed order keeps each tab's slot in composition
          // stable while others are added, so their state is kept.
          for (tab in Tab.entries) {
            if (tab !in visited) continue
            Kept(tab == Nav.tab) {
              when (tab) {
                Tab.Messages -> MessagesScreen(); Tab.Calls -> CallsScreen()
                Tab.Contacts -> ContactsScreen(); Tab.Files -> FilesScreen()
                Tab.Settings -> SettingsScreen()
              }
            }
          }
        }
      }
    }
  }
}

/** Keeps [content] composed and measured, but places it only while [visible]. */
@Composable
private fun Kept(visible: Boolean, content: @Composable () -> Unit) {
  // The policy is rebuilt when visible changes. It measures the single child with the incoming
  // constraints and always reports the maximum size.
  val policy = remember(visible) {
    MeasurePolicy { measurables, constraints ->
      val placeable = measurables.first().measure(constraints)
      // A hidden tab is measured but not placed, so it is neither drawn nor reached by input while
      // its state lives on.
      layout(constraints.maxWidth, constraints.maxHeight) { if (visible) placeable.place(0, 0) }
    }
  }
  // The Box wrapper guarantees exactly one measurable, which `first()` relies on.
  Layout(content = { Box(Modifier.fillMaxSize()) { content() } }, measurePolicy = policy)
}

@Composable
private fun Rail() {
  // The unread count is read again only when Phone.version changes.
  val version = Phone.version
  // Keyed on version, so the store is queried again only when Phone.version changes, not on every
  // recomposition.
  val unread = remember(version) { Phone.store.unreadCount() }

  NavigationRail(Modifier.fillMaxHeight(),
    containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
    Spacer(Modifier.height(8.dp))
    listOf(Tab.Messages to Icons.AutoMirrored.Filled.Chat, Tab.Calls to Icons.Filled.Call,
           Tab.Contacts to Icons.Filled.Contacts, Tab.Files to Icons.Filled.Folder,
           Tab.Settings to Icons.Filled.SettingsIcon).forEach { (tab, icon) ->
      NavigationRailItem(selected = Nav.tab == tab, onClick = { Nav.tab = tab },
        icon = {
          if (tab == Tab.Messages && unread > 0)
            BadgedBox(badge = { Badge { Text(if (unread > 99) "99+" else "$unread") } }) {
              Icon(icon, tab.name) }
          else Icon(icon, tab.name)
        },
        label = { Text(tab.name) })
    }
    // The weighted spacer takes the remaining height, pushing the phone status to the bottom of
    // the rail.
    Spacer(Modifier.weight(1f))
    PhoneStatus()
    Spacer(Modifier.height(12.dp))
  }
}

/**
 * The phone's battery and signal, shown only while connected, above a dot for the link state.
 */
@Composable
private fun PhoneStatus() {
  // The device is treated as absent while disconnected, so stale battery and signal values are not
  // shown.
  val device = if (Phone.connected) Phone.device else null
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    if (device != null) {
      // A negative battery value skips the battery icon and percentage entirely.
      if (device.battery >= 0) {
        Icon(if (device.charging) Icons.Filled.BatteryChargingFull else Icons.Filled.BatteryStd,
             "Phone battery", Modifier.size(18.dp),
             tint = if (device.battery <= 20 && !device.charging) Brand.error
                    else MaterialTheme.colorScheme.onSurfaceVariant)
        Text("${device.battery}%", style = MaterialTheme.typography.labelSmall,
             color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
      }
      // The signal is clamped to 0–4 bars, and the tint alpha is 0.35 + 0.65 × bars/4. For
      // example, 0 bars give 0.35, 2 bars give 0.675 and 4 bars give 1.0.
      val bars = device.signal.coerceIn(0, 4)
      Icon(Icons.Filled.SignalCellularAlt, "Phone signal", Modifier.size(18.dp),
           tint = MaterialTheme.colorScheme.onSurfaceVariant
               .copy(alpha = 0.35f + 0.65f * (bars / 4f)))
      Text("$bars/4", style = MaterialTheme.typography.labelSmall,
           color = MaterialTheme.colorScheme.onSurfaceVariant)
      Spacer(Modifier.height(8.dp))
    }
    Box(Modifier.size(10.dp).clip(CircleShape).background(
      if (Phone.connected) Brand.ok else MaterialTheme.colorScheme.outlineVariant))
    Text(if (Phone.connected) "Connected" else "Offline",
         style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}

@Composable
private fun Banners() {
  val refusal = Phone.refusal
  // The first matching case wins, so at most one status banner shows. A disabled link beats a
  // refusal, which beats a missing connection, which beats missing call audio; a refusal while
  // disconnected therefore shows the refusal.
  when {
    !Phone.enabled -> Banner("Disconnected", "This computer isn’t connected to the phone.",
      Brand.warn, "Connect") { Phone.connect(true) }
    // A wrong key offers to forget the phone and passes no refusal text. Other refusals pass
    // Phone.refusalText and offer a retry.
    refusal == "wrong_key" -> Banner(refusalTitle(refusal), refusalDetail(refusal, null),
      Brand.error, "Forget phone") { Phone.unpair() }
    refusal != null -> Banner(refusalTitle(refusal), refusalDetail(refusal, Phone.refusalText),
      Brand.error, "Try again") { Phone.retry() }
    // This banner and the call-audio banner below have no action button.
    !Phone.connected -> Banner("Looking for ${Phone.peer ?: "the phone"}…",
      "Put this computer on the same Wi-Fi as the phone, or on the phone’s hotspot, and keep Zenvavan on in the phone.",
      MaterialTheme.colorScheme.onSurfaceVariant)
    !Phone.engine -> Banner("Calls can’t be taken here yet",
      "Call audio isn’t running on the phone. Open Zenvavan on the phone to start it.", Brand.warn)
  }

  // A call that is going on somewhere other than this computer.
  val call = Phone.call?.takeIf { !isHere(it) }
  // This appears in addition to any status banner above, beneath it.
  call?.let { CallElsewhereBanner(it) }
}

@Composable
private fun Banner(title: String, detail: String, color: Color,
                   action: String? = null, onAction: () -> Unit = {}) {
  Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer)
    .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
    Spacer(Modifier.width(10.dp))
    Column(Modifier.weight(1f)) {
      Text(title, style = MaterialTheme.typography.labelLarge,
           maxLines = 1, overflow = TextOverflow.Ellipsis)
      Text(detail, style = MaterialTheme.typography.bodySmall,
           color = MaterialTheme.colorScheme.onSurfaceVariant,
           maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    // The button appears only when an action label is given; the default onAction does nothing.
    action?.let { TextButton(onAction) { Text(it) } }
  }
}
