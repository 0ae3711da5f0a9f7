/*
 * Holds the phone's state as Compose snapshot state and updates it from what Link delivers through
 * the Link.Listener callbacks. onHello records the features the phone offers, then starts either a
 * full history sync or a catch-up. onMessage routes each message by its "t" field, gathering
 * batched ids, contacts and call-log entries until a batch without "more" arrives, then handing
 * them to the store. Call updates pass through onCall, which keeps call, secondCall and the audio
 * in step, while the public methods send commands through link.send. One daemon timer runs the
 * delayed checks, and dropTicket voids checks that a newer hello or drop has superseded.
 */
package app.zenvavan.windows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.Protocol
import app.zenvavan.protocol.ReactionRef
import app.zenvavan.protocol.Reactions
import app.zenvavan.protocol.Secure

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything Zenvavan knows about the phone: the messages, the calls, the call state,
 * the phone's battery, which SIMs it has. This is what the window draws.
 */
object Phone : Link.Listener {

    val store = Store()
    /**
     * The link gets this object as its listener, so its callbacks arrive in the overrides below.
     */
    val link = Link(this)

    /**
     * These are seeded from Settings on first use; pair, unpair and connect write both the setting
     * and this copy so they stay in step.
     */
    var paired by mutableStateOf(Settings.paired)
        private set
    var enabled by mutableStateOf(Settings.enabled)
        private set
    var connected by mutableStateOf(false)
        private set
    /**
     * Set only by onRefused, and cleared by pair, unpair, retry, onHello and connect(true).
     */
    var refusal by mutableStateOf<String?>(null)   // code; null means nothing to explain
        private set
    var refusalText by mutableStateOf<String?>(null)
        private set
    var peer by mutableStateOf(Settings.peer)
        private set

    /**
     * Stays true until a hello or a "status" message says otherwise, because onHello defaults to
     * true when the phone sends no value.
     */
    var engine by mutableStateOf(true)
        private set
    var features by mutableStateOf<Set<String>>(emptySet())
        private set

    var device by mutableStateOf<DeviceStatus?>(null)
        private set
    var sims by mutableStateOf<List<Sim>>(emptyList())
        private set
    /**
     * Mirrors store.filters: the "filters" message writes both, while unpair resets this copy to a
     * fresh Filters().
     */
    var filters by mutableStateOf(store.filters)
        private set

    /**
     * When this is true, dial and sendText fall back to Settings.preferredSim if the caller names
     * no slot.
     */
    val dualSim get() = sims.size > 1

    fun has(feature: String) = feature in features
    /**
     * Follows the phone's "find_phone" messages rather than findPhone(), and is cleared on
     * disconnect.
     */
    var findingPhone by mutableStateOf(false)
        private set

    // Set while a full history sync runs.
    var progress by mutableStateOf<Progress?>(null)
        private set

    var call by mutableStateOf<CallInfo?>(null)
        private set
    /** The second call when the phone is on another one: incoming while one is in progress. */
    var secondCall by mutableStateOf<CallInfo?>(null)
        private set
    /**
     * Epoch milliseconds when a bridged call became active; 0 when there is no call or its audio
     * stays on the phone.
     */
    var callStarted by mutableStateOf(0L)
        private set
    var answering by mutableStateOf(false)
        private set
    var muted by mutableStateOf(false)
        private set
    /**
     * True during the 60-second grace period after the link drops in the middle of a bridged call.
     */
    var reconnecting by mutableStateOf(false)
        private set
    var audioProblem by mutableStateOf<String?>(null)
        private set
    var incomingCalls by mutableStateOf(Settings.incomingCalls)
        private set
    var notice by mutableStateOf<String?>(null)   // a one-off message for the user

    /**
     * Takes each new number from versions whenever store.onChange fires, so anything reading it
     * redraws after a store change; the atomic counter gives increasing values whichever thread
     * reports the change.
     */
    var version by mutableIntStateOf(0)
        private set
    private val versions = AtomicInteger()

    /** The conversation on screen, if any. Texts arriving in it while the window is active are marked read without an alert. */
    @Volatile
    var viewing: String? = null

    @Volatile
    var windowActive = false

    /** Receives the alerts for the app to show. */
    @Volatile
    var onAlert: (Alert) -> Unit = {}

    /**
     * A single thread runs the scheduled checks one at a time; as a daemon it does not keep the
     * process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "phone-timer").apply { isDaemon = true }
    }
    /**
     * Bounded to 300 lines by log(); it and each collection below are only touched inside a
     * synchronized block on that same collection.
     */
    private val logLines = ArrayDeque<String>()
    private val phoneIds = HashSet<String>()
    private val pendingCalls = ArrayList<CallEntry>()

    /** Contacts gathered from the batches until the last one arrives. */
    private val pendingContacts = ArrayList<Contact>()
    /**
     * Holds the parts of a full sync still outstanding ("sms", "calls"); finished() ends the sync
     * when it empties.
     */
    private val waiting = HashSet<String>()

    /**
     * Appended to the millisecond stamp so that two texts sent in the same millisecond still get
     * different refs, e.g. w<stamp>-3 and w<stamp>-4.
     */
    private var sent = 0
    /**
     * Incremented on each hello and on a mid-call drop; a scheduled task captures the value and
     * does nothing if it has changed by the time it runs.
     */
    private var dropTicket = 0

    /**
     * Returns a copy made under the lock, so the caller can iterate it while log() keeps adding
     * lines.
     */
    fun logLines(): List<String> = synchronized(logLines) { logLines.toList() }

    data class Progress(val texts: Int, val textTotal: Int, val callsDone: Boolean)

    override fun log(line: String) {
        synchronized(logLines) {
            // A new SimpleDateFormat per line avoids sharing one, since the class is not
            // thread-safe; past 300 lines the oldest are dropped first.
            logLines.addLast(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " " + line)
            while (logLines.size > 300) logLines.removeFirst()
        }
    }

    fun start() {
        // onChange is hooked before the link starts, so store changes caused by the first messages
        // already bump version.
        store.onChange = { version = versions.incrementAndGet() }
        FileCache.start()
        link.start()
    }

    fun shutdown() {
        // The link is stopped first, then audio and ringing, and the store is flushed last.
        link.stop()
        Audio.stop()
        Audio.stopRinging()
        store.flush()
    }

    // ---- pairing and connection --------------------------------------------------------

    fun pair(pairLink: String, phoneName: String? = null): Boolean {
        // If Settings rejects the link, nothing changes and false is returned; a null or empty
        // phoneName keeps the current peer.
        if (!Settings.pair(pairLink)) return false
        phoneName?.takeIf { it.isNotEmpty() }?.let { Settings.peer = it; peer = it }
        paired = true
        enabled = true
        refusal = null
        link.reconnectNow()
        return true
    }

    fun unpair() {
        // The link is reconnected before the local texts, cached files, filters, device status and
        // SIMs are wiped.
        Settings.unpair()
        paired = false
        peer = null
        refusal = null
        link.reconnectNow()
        store.erase()
        FileCache.clear()
        filters = Filters()
        device = null
        sims = emptyList()
    }

    fun connect(on: Boolean) {
        Settings.enabled = on
        enabled = on
        // Only turning on clears the refusal; turning off keeps any refusal already on screen.
        if (on) refusal = null
        link.reconnectNow()
    }

    fun retry() {
        // Unlike connect, this wakes the link rather than forcing a reconnect.
        refusal = null
        link.wake()
    }

    fun allowIncomingCalls(on: Boolean) {
        Settings.incomingCalls = on
        incomingCalls = on
        // Turning incoming calls off sends no reject, so only this screen stops ringing and drops
        // the call.
        if (!on) {
            val current = call
            // If this call is already ringing here, stop it.
            if (current != null && (current.state == "ringing" || (current.incoming && !current.bridged))) {
                Audio.stopRinging()
                call = null
            }
        }
    }

    // ---- the link callbacks ------------------------------------------------------------

    override fun onHello(hello: JSONObject) {
        connected = true
        refusal = null
        dropTicket++   // cancels the drop timers still pending

        val offered = hello.optJSONArray("features")
        // Features arrive as a JSON array of strings; with no array the set becomes empty, which
        // disables every has() check.
        features = if (offered != null) (0 until offered.length()).map { offered.getString(it) }.toSet()
        else emptySet()
        // Taken as running when the phone doesn't say.
        engine = hello.optBoolean("engine", true)
        hello.optString("device").takeIf { it.isNotEmpty() }?.let {
            Settings.peer = it
            peer = it
        }

        // The saved networks are replaced only when the phone sends the array.
        hello.optJSONArray("networks")?.let { array ->
            Settings.networks = (0 until array.length()).map { array.getString(it) }
        }

        // The store belongs to one pairing; a different owner erases it.
        val owner = Settings.pairingKey
            ?.let { Secure.pairingKeyBytes(it) }
            ?.let { Secure.pushTag(it) }
        // A store without an owner adopts the new one without erasing; a store owned by a
        // different pairing is erased first. With no pairing key, the store is left as it is.
        if (owner != null && store.owner != owner) {
            if (store.owner != null) store.erase()
            store.owner = owner
        }

        val hasSms = has("sms")
        val hasCalls = has("calllog")

        // Cleared on every hello so parts left over from a sync broken by a drop do not block the
        // new one.
        synchronized(waiting) { waiting.clear() }

        if (!store.historySynced) {
            // If the phone offers neither texts nor call log, progress stays null and
            // historySynced stays false, so the next hello tries again.
            if (hasSms || hasCalls) {
                synchronized(waiting) {
                    if (hasSms) waiting.add("sms")
                    if (hasCalls) waiting.add("calls")
                }
                // callsDone starts true when there is no call log to wait for.
                progress = Progress(0, 0, callsDone = !hasCalls)
                if (hasSms) link.send("sms_sync", "full" to true)
                if (hasCalls) link.send("calllog_sync", "full" to true)
            }
        } else {
            // Fetch what came in while disconnected.
            catchUp()
        }
        if (has("contacts")) link.send("contacts_sync")
    }

    /** Get what arrived on the phone while this one was not listening. */
    private fun catchUp() {
        if (has("sms")) {
            // The sync starts a day before the newest stored text, or a day before now when the
            // store is empty; a newest time of 5,000,000,000 gives since = 4,913,600,000.
            val newest = store.newestTime()
            // A day of margin.
            link.send("sms_sync", "since" to ((newest ?: System.currentTimeMillis()) - 86_400_000L), "ids" to true)
        }
        // The call log has no incremental form here and is always fetched in full.
        if (has("calllog")) link.send("calllog_sync", "full" to true)
    }

    fun refresh() {
        // Does nothing while disconnected, while a full sync runs, or before the first full sync
        // has finished.
        if (!connected || progress != null || !store.historySynced) return
        catchUp()
        if (has("contacts")) link.send("contacts_sync")
    }

    override fun onDisconnected() {
        connected = false
        progress = null
        findingPhone = false
        // Partial id lists, call-log and contact batches from the lost connection are not mixed
        // into the next ones.
        synchronized(phoneIds) { phoneIds.clear() }
        synchronized(pendingCalls) { pendingCalls.clear() }
        synchronized(pendingContacts) { pendingContacts.clear() }

        // A second call does not survive the link.
        secondCall = null
        answering = false
        Audio.stopRinging()
        Audio.stop()

        val current = call
        // Only a bridged call past ringing gets the grace period; anything else ends at once.
        if (current != null && current.bridged && current.state != "ringing") {
            // Keep the call on screen for a while in case the link comes back.
            reconnecting = true
            dropTicket++
            val ticket = dropTicket
            // Ends the call only if no hello or newer drop has bumped the ticket and a call update
            // has not cleared reconnecting.
            timer.schedule({
                if (dropTicket == ticket && reconnecting) endCall()
            }, 60L, TimeUnit.SECONDS)
        } else {
            endCall()
        }

        // Captured after any increment above, so it matches the call timer's ticket; a hello
        // within 60 seconds suppresses the alert.
        val ticket = dropTicket
        timer.schedule({
            if (dropTicket == ticket && !connected && Settings.disconnectAlert && Settings.enabled && Settings.paired)
                onAlert(Alert.Info("Phone out of reach", "Zenvavan lost the connection to ${peer ?: "the phone"}."))
        }, 60L, TimeUnit.SECONDS)
    }

    override fun onRefused(code: String, message: String?) {
        // The code and text stay until pair, unpair, retry, connect(true) or a hello clears the
        // code.
        refusal = code
        refusalText = message
    }

    override fun onAudio(frame: Frame.Audio) {
        // Each audio frame from the phone goes straight to playback.
        Audio.play(frame.pcm)
    }

    override fun onMessage(message: JSONObject) {
        // Messages with an unknown or missing "t" are ignored.
        when (message.optString("t")) {
            "sms_ids" -> {
                val ids = message.optJSONArray("ids") ?: JSONArray()
                // Ids collect across frames; the return inside the inline synchronized block
                // leaves onMessage while "more" is set, keeping the set for the next frame.
                val all = synchronized(phoneIds) {
                    for (i in 0 until ids.length()) phoneIds.add(ids.get(i).toString())
                    if (message.optBoolean("more")) return
                    HashSet(phoneIds).also { phoneIds.clear() }
                }
                // The first list is requested with sms_get in chunks of 1000, so 2,500 ids become
                // frames of 1000, 1000 and 500; the second is sent as sms_delete. Ids that are not
                // numbers are dropped from both.
                val (missing, undelivered) = store.reconcile(all)
                missing.mapNotNull { it.toLongOrNull() }
                    .chunked(1000)
                    .forEach { link.send("sms_get", "ids" to JSONArray(it)) }
                sendIds("sms_delete", undelivered.mapNotNull { it.toLongOrNull() })
            }
            "sms_read" -> store.markReadOnPhone(strings(message.optJSONArray("ids")))
            "sms_removed" -> store.removeDeletedOnPhone(strings(message.optJSONArray("ids")))
            "sms_deleted" -> {
                // The flag defaults to true, so the notice appears only when the phone explicitly
                // sends false.
                if (!message.optBoolean("android", true)) {
                    notice = "Deleted here and on your other paired devices. Android lets only its own messaging app delete texts, so they stay in the messaging app on the phone."
                }
            }
            "contacts_batch" -> {
                val batch = Store.parseContacts(message.optJSONArray("contacts"))
                // Contacts collect across batches the same way, and replaceContacts only ever gets
                // the complete list.
                val contacts = synchronized(pendingContacts) {
                    pendingContacts.addAll(batch)
                    if (message.optBoolean("more")) return
                    ArrayList(pendingContacts).also { pendingContacts.clear() }
                }
                store.replaceContacts(contacts)
            }
            "contact_saved" -> {
                notice = "Contact saved on the phone"
                // Both lists are fetched again so the saved name shows in texts and in the call
                // log.
                link.send("contacts_sync")
                if (has("calllog")) link.send("calllog_sync", "full" to true)
            }
            "filters" -> {
                // Keep the stored pins when the phone sends none.
                val pinned = message.optJSONArray("pinned")
                // Fields other than pins come from the phone's message, and both the store and the
                // on-screen copy get the same value.
                val combined = Filters.from(message).copy(
                    pinned = if (pinned != null) (0 until pinned.length()).map { pinned.getString(it) }
                    else store.filters.pinned
                )
                store.filters = combined
                filters = combined
            }
            "find_phone" -> findingPhone = message.optBoolean("on")
            "error" -> onError(message.optString("code"), message.optString("msg"))
            "waiting" -> {
                // Falls back from name to number to "A hidden number", treating the literal text
                // "null" as absent; the notice appears only while a bridged call is on.
                val name = message.optString("name").takeIf { it.isNotEmpty() && it != "null" }
                    ?: message.optString("number").takeIf { it.isNotEmpty() && it != "null" }
                    ?: "A hidden number"
                if (call?.bridged == true) notice =
                    "$name is calling too. Answer on the Android phone to take that call."
            }
            "audio" -> {
                if (message.optBoolean("on")) {
                    // The outgoing sequence is reset before capture starts; 1.5 seconds later any
                    // problem Audio reports is copied for the screen.
                    link.resetAudioSequence()
                    Audio.start { pcm -> link.sendAudio(pcm) }
                    timer.schedule({ audioProblem = Audio.problem }, 1500, TimeUnit.MILLISECONDS)
                } else {
                    Audio.stop()
                }
            }
            "call" -> onCall(message)
            "call2" -> {
                val second = CallInfo.from(message)
                secondCall = when {
                    // An ended or idle second call clears it.
                    second.state == "ended" || second.state == "idle" -> null
                    // With incoming calls off, a ring is only kept while a bridged call is on.
                    !incomingCalls && second.state == "ringing" && !(call?.bridged == true) -> null
                    else -> second
                }
            }
            "device" -> {
                // A missing battery level becomes -1, which falls outside 0..20 and skips the
                // low-battery check.
                val battery = message.optInt("battery", -1)
                val charging = message.optBoolean("charging")
                val signal = message.optInt("signal")
                val carrier = message.optString("carrier")
                val network = message.optString("network")
                val current = DeviceStatus(battery, charging, signal, carrier, network)
                device = current

                // Warns once at 20% or below while not charging, and arms again only above 25% or
                // when charging; a reading of 19 alerts, a later 22 stays silent, and a 26 arms it
                // again.
                if (current.battery in 0..20 && !current.charging) {
                    if (!batteryWarned && Settings.batteryAlert) onAlert(
                        Alert.Info("Phone battery low", "${peer ?: "The phone"} is at ${current.battery}%.")
                    )
                    batteryWarned = true
                } else if (current.battery > 25 || current.charging) {
                    batteryWarned = false
                }
            }
            "status" -> engine = message.optBoolean("engine")
            "sims" -> {
                val array = message.optJSONArray("sims") ?: JSONArray()
                // Each SIM takes optInt/optString defaults for absent fields, so a missing slot
                // reads as 0.
                sims = (0 until array.length()).map { i ->
                    val sim = array.getJSONObject(i)
                    Sim(sim.optInt("slot"), sim.optString("name"), sim.optString("carrier"), sim.optString("number"))
                }
            }
            "sms_batch" -> {
                val array = message.optJSONArray("messages") ?: JSONArray()
                // Entries that TextMessage.from cannot parse are dropped from the batch.
                val batch = (0 until array.length()).mapNotNull { TextMessage.from(array.getJSONObject(it)) }
                val more = message.optBoolean("more")
                // The second argument is true outside a full sync and on a sync's last batch.
                store.receive(batch, progress == null || !more)
                progress?.let {
                    // texts counts the messages received so far; textTotal takes the phone's
                    // latest total, or 0 when none is sent.
                    progress = it.copy(texts = it.texts + batch.size, textTotal = message.optInt("total"))
                    if (!more) finished("sms")
                }
            }
            "calllog_batch" -> {
                val batch = Store.parseCalls(message.optJSONArray("calls"))
                // The call log accumulates like contacts; finished() does nothing here outside a
                // full sync because progress is then null.
                val calls = synchronized(pendingCalls) {
                    pendingCalls.addAll(batch)
                    if (message.optBoolean("more")) return
                    ArrayList(pendingCalls).also { pendingCalls.clear() }
                }
                store.replaceCalls(calls)
                finished("calls")
            }
            "sms" -> {
                // A message without a body object, or one that cannot be parsed, is ignored.
                val json = message.optJSONObject("message") ?: return
                val incoming = TextMessage.from(json) ?: return
                // A filtered message raises no alert.
                val held = json.has("filtered")
                val added = store.upsert(incoming)
                // Only a newly stored incoming text is acknowledged; filtered texts and reactions
                // are acknowledged but raise no alert.
                if (added && incoming.incoming) {
                    link.send("ack", "id" to incoming.id)
                    if (!held && incoming.reaction == null) textArrived(incoming)
                }
            }
        }
    }

    /**
     * Keeps the low-battery alert to one per dip; see the "device" branch.
     */
    private var batteryWarned = false

    private fun finished(part: String) {
        // Batches outside a full sync never touch the waiting set.
        if (progress == null) return
        val done = synchronized(waiting) {
            waiting.remove(part)
            waiting.isEmpty()
        }
        // Lets the screen show calls as done even while texts are still arriving.
        if (part == "calls") progress = progress?.copy(callsDone = true)
        if (done) {
            // historySynced is set only when every requested part has reported its last batch.
            store.historySynced = true
            progress = null
        }
    }

    /** Work out what an error from the phone means for the screen. */
    private fun onError(code: String, msg: String) {
        // Empty messages from the phone fall back to fixed text for the two known codes; for other
        // codes an empty message changes nothing.
        when (code) {
            "dial" -> {
                val attempt = call
                // Only a dial still waiting for its id is ended; a call the phone already knows
                // about ends through its own update.
                if (attempt?.id == null) endCall()
                notice = msg.ifEmpty { "The call couldn't be placed" }
            }
            "engine" -> {
                // answering is cleared so the screen stops waiting for an answer that will not
                // come.
                answering = false
                notice = msg.ifEmpty { "Call audio isn't running on the phone" }
            }
            else -> if (msg.isNotEmpty()) notice = msg
        }
    }

    private fun textArrived(incoming: TextMessage) {
        // The conversation is open in the active window: mark it read, without an alert.
        if (windowActive && viewing == incoming.conversation) {
            markRead(incoming.conversation)
            return
        }
        if (!Settings.textAlerts) return
        Audio.chime()
        onAlert(
            if (Settings.hideTexts)
                Alert.Text(incoming.address, "Zenvavan", "New message")
            else
                Alert.Text(incoming.address, store.nameFor(incoming.address) ?: incoming.name ?: incoming.address, incoming.body)
        )
    }

    private fun endCall() {
        // Resets every piece of call state at once, including the second call, mute and the audio
        // problem.
        Audio.stopRinging()
        Audio.stop()
        call = null
        secondCall = null
        callStarted = 0
        answering = false
        reconnecting = false
        muted = false
        audioProblem = null
    }

    private fun onCall(message: JSONObject) {
        // Only active and dialing updates fall through to the code after the when; every other
        // state returns inside it.
        val next = CallInfo.from(message)
        val current = call
        when (next.state) {
            "active", "dialing" -> {}
            "idle" -> {
                // Ignore an idle while our own dial has no id yet.
                if (current != null && current.id == null && current.state == "dialing") return
                // Any other idle means the phone has no call, so everything ends.
                endCall()
                return
            }
            "ended" -> {
                // A missed-call alert needs the "missed" flag, an incoming call and incoming calls
                // allowed.
                if (message.optBoolean("missed") && next.incoming && incomingCalls)
                    onAlert(Alert.MissedCall(next.title))
                endCall()
                // Refresh the call log shortly after.
                if (has("calllog")) {
                    // Two seconds later the call log is fetched again, but only if the link is
                    // still up.
                    timer.schedule({ if (connected) link.send("calllog_sync", "full" to true) }, 2, TimeUnit.SECONDS)
                }
                return
            }
            "ringing" -> {
                // With incoming calls off, ringing updates are ignored entirely.
                if (!incomingCalls) return
                // Only a new id or a change into ringing rings and alerts, so repeated updates for
                // one ring sound once.
                if (current?.id != next.id || current?.state != "ringing") {
                    next.id?.let { link.send("ack", "id" to it) }
                    Audio.ring()
                    onAlert(Alert.IncomingCall(next))
                }
                call = next
                return
            }
            else -> return
        }
        // Reaching here means the call is active or dialing, so any ringing and pending answer are
        // over.
        Audio.stopRinging()
        answering = false
        if (next.bridged) {
            reconnecting = false
            // The start time is set once per call id, keeping the timer steady across repeated
            // updates for the same active call.
            if (next.state == "active" && (callStarted == 0L || current?.id != next.id)) {
                callStarted = System.currentTimeMillis()
            }
            call = next
        } else {
            // Not bridged: the call's audio stays on the phone.
            Audio.stop()
            reconnecting = false
            callStarted = 0
            // An unbridged incoming call is hidden when incoming calls are off.
            call = if (!incomingCalls && next.incoming) null else next
        }
    }

    // ---- calls -------------------------------------------------------------------------

    fun answer() {
        val current = call
        // Only a ringing call can be answered; answering stays true until the next call update or
        // an engine error.
        if (current == null || current.state != "ringing") return
        Audio.stopRinging()
        answering = true
        link.send("answer", "id" to current.id)
    }

    fun decline() {
        val current = call ?: return
        Audio.stopRinging()
        link.send("reject", "id" to current.id)
        // The call is cleared here without waiting for the phone's update.
        call = null
    }

    /** Stop the ringing, but leave the call there. Answering still works from here. */
    fun silence() = Audio.stopRinging()

    fun hangUp() {
        val current = call ?: return
        link.send("hangup", "id" to current.id)
        // A call without an id, or one held over a drop, gets no update from the phone, so it ends
        // locally.
        if (current.id == null || reconnecting) endCall()   // there is no echo for that
        // otherwise the phone's own call update ends it
    }

    fun dial(number: String, sim: Int? = null) {
        val trimmed = number.trim()
        if (trimmed.isEmpty()) return
        if (!connected) { notice = "Not connected to the phone"; return }
        if (call != null) { notice = "There is a call in progress"; return }

        // A placeholder with no id shows the call at once; onCall ignores idle updates while it is
        // dialing.
        call = CallInfo(null, "dialing", trimmed, store.nameFor(trimmed), "out", true, false, sim, null)
        // An explicit sim wins; otherwise the preferred SIM is sent only on dual-SIM phones, else
        // null.
        link.send("dial", "number" to trimmed, "sim" to (sim ?: if (dualSim) Settings.preferredSim else null))
    }

    fun hold(on: Boolean, id: String? = call?.id) {
        // With no id given, the current call's id is used, or null when there is none.
        link.send("hold", "id" to id, "on" to on)
    }

    fun dtmf(key: Char) {
        Audio.keyTone(key)   // so that the far end is not the only one who hears the beep
        link.send("dtmf", "digits" to key.toString())
    }

    fun mute(on: Boolean) {
        // Mute is applied to local capture only; nothing is sent to the phone.
        Audio.muted = on
        muted = on
    }

    fun answerSecond() {
        secondCall?.let { link.send("answer", "id" to it.id) }
    }

    fun endSecond() {
        val second = secondCall ?: return
        // A ringing second call is rejected; an answered one is hung up.
        link.send(if (second.state == "ringing") "reject" else "hangup", "id" to second.id)
    }

    fun swap() {
        // Take whichever call is held off hold.
        val active = call ?: return
        val other = secondCall ?: return
        // If the current call is not held, the second call is taken off hold.
        val held = if (active.held) active else other
        link.send("hold", "id" to held.id, "on" to false)
    }

    // ---- the rest ----------------------------------------------------------------------

    /** Send a text, or a reaction to one. */
    fun sendText(
        to: String, body: String,
        sim: Int? = null,
        reaction: ReactionRef? = null,
    ) {
        // The stamp forms the ref, and "ref:" plus the ref becomes the local id until the phone
        // reports its own.
        val stamp = System.currentTimeMillis()
        sent++
        val ref = "w${stamp}-${sent}"

        // Store it at once; without a connection it shows as failed.
        val up = connected
        // The same slot is stored with the text and sent with it.
        val slot = sim ?: if (dualSim) Settings.preferredSim else null
        store.upsert(
            TextMessage(
                "ref:$ref",
                to,
                null,
                body,
                System.currentTimeMillis(),
                false,
                if (up) "sending" else "failed",
                ref,
                slot,
                true,
                reaction,
            )
        )
        // Texts stored while disconnected are marked failed and never sent from here.
        if (up) link.send("sms_send", "to" to to, "body" to body, "ref" to ref, "sim" to slot)
    }

    /**
     * A reaction goes out as an ordinary text whose body Reactions.body builds, on the target's
     * SIM, and carries a ReactionRef to the target.
     */
    fun react(target: TextMessage, emoji: String, removed: Boolean) =
        sendText(
            target.address, Reactions.body(emoji, target.body, removed),
            sim = target.sim,
            reaction = ReactionRef(target.id, emoji, removed),
        )

    fun markRead(conversation: String) {
        // Only ids the store returns are reported to the phone.
        val ids = store.markRead(conversation)
        if (ids.isNotEmpty()) sendIds("sms_read", ids)
    }

    fun deleteTexts(ids: List<String>) {
        val removed = store.delete(ids)
        if (removed.isNotEmpty()) sendIds("sms_delete", removed)
    }

    fun deleteConversation(conversation: String) {
        // Deletes every text of the conversation, then tells the phone the ids actually removed.
        val ids = store.idsOf(conversation)
        val removed = store.delete(ids)
        if (removed.isNotEmpty()) sendIds("sms_delete", removed)
    }

    private fun sendIds(type: String, ids: List<Long>) {
        // Splits long lists into frames of Protocol.IDS_PER_FRAME ids each.
        ids.chunked(Protocol.IDS_PER_FRAME).forEach { link.send(type, "ids" to JSONArray(it)) }
    }

    fun setFilters(blocked: List<String>? = null, spam: Boolean? = null, hidden: Boolean? = null, pinned: List<String>? = null) {
        // Only the fields given are sent.
        if (!connected) { notice = "Not connected to the phone"; return }
        // The local filters are not changed here; only a "filters" message from the phone updates
        // them.
        val fields = listOfNotNull(
            blocked?.let { "blocked" to JSONArray(it) },
            spam?.let { "spam" to it },
            hidden?.let { "hidden" to it },
            pinned?.let { "pinned" to JSONArray(it) },
        ).toTypedArray()
        link.send("filters_set", *fields)
    }

    fun pin(address: String, on: Boolean) {
        val key = PhoneKey.of(address)
        // Any pin for the same number in another format is removed first, so turning a pin on
        // moves it to the front.
        val rest = filters.pinned.filterNot { PhoneKey.of(it) == key }
        setFilters(pinned = if (on) listOf(Filters.pinId(address)) + rest else rest)
    }

    fun block(number: String, on: Boolean) {
        val key = PhoneKey.of(number)
        // Existing entries for the same key are removed, so blocking again does not duplicate and
        // the new form goes last.
        val rest = filters.blocked.filterNot { PhoneKey.of(it) == key }
        setFilters(blocked = if (on) rest + number else rest)
    }

    /** Create or change a contact on the phone, which owns the contacts list. */
    fun saveContact(id: String?, name: String, numbers: List<Pair<String, String>>) {
        // Both a connection and the "contact_edit" feature are needed; a null id is sent as is.
        if (!connected) { notice = "Not connected to the phone"; return }
        if (!has("contact_edit")) { notice = "Allow Zenvavan to change contacts on the Android phone first"; return }
        link.send("contact_set",
            "id" to id, "name" to name,
            "numbers" to JSONArray(numbers.map { JSONObject().put("number", it.first).put("label", it.second) }),
        )
    }

    fun findPhone(on: Boolean) {
        // findingPhone changes only when the phone answers with its own "find_phone" message.
        link.send("find_phone", "on" to on)
    }

    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.get(it).toString() }
}
