package app.zenvavan.stubs

/*
 * A stand-in for the Android phone running the Zenvavan app, which these machines lack. It is written
 * from what this program sends and reads (Link, Phone, PhoneFiles, PairingOffer and the protocol
 * package), not from the phone app. It keeps FOLDER/phone.json (written by a person) in memory,
 * answers from it and from what the computer sent, and writes it back whenever it changes; it serves
 * FOLDER/storage as the phone's storage and pairs with FOLDER/key.
 *
 *   mvn -q -o exec:java -Dexec.classpathScope=test -Dmain.class=app.zenvavan.stubs.PhoneStandInKt -Dexec.args="FOLDER [PORT]"
 * (the pom sets the exec plugin's mainClass to ${main.class}, so -Dexec.mainClass alone still runs the program)
 *
 * Events, one a line on standard input (tests pass the same text to event()):
 *   pair <zenvavan://link?…>   send the pair link to a computer's offer (its QR code text)
 *   wait <zenvavan://link?…>   let that offer's search find this phone
 *   sms <number> <text>        an incoming text
 *   ring <number> / ring2 <number>   an incoming call / a second one
 *   answered / end             the far end picks up the dialing call / hangs up
 *   pickup                     the phone's user answers the ringing call on the phone itself (no call audio here)
 *   battery <n> [charging]     a device update
 *   error <code> <message>     an error on the main connection (replaced, license, subscription close it);
 *                              license and subscription stay in phone.json as "refused" and refuse every main
 *                              and files connection until a person removes it there (with the stand-in stopped)
 *   rekey                      a new pairing key: the computer's old one is refused from now on
 */

import app.zenvavan.protocol.ComputerPairing
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Protocol
import app.zenvavan.protocol.Reactions
import app.zenvavan.protocol.Secure
import app.zenvavan.windows.Filters
import app.zenvavan.windows.PhoneKey
import app.zenvavan.windows.localAddresses
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class PhoneStandIn(val folder: File, val port: Int = Protocol.PORT) {

    private val lock = Any()
    private val dataFile = File(folder, "phone.json")
    private val keyFile = File(folder, "key")
    private val storage = File(folder, "storage")
    private var state = JSONObject()
    @Volatile private var key = ""
    private var hosts: List<String> = emptyList()
    private var server: ServerSocket? = null
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val dns = ArrayList<JmDNS>()
    private val log = ArrayList<JSONObject>()

    /** The live main connection. */
    private class Conn(val socket: Socket, val writer: FrameWriter)
    @Volatile private var main: Conn? = null
    @Volatile private var waitOffer: ComputerPairing.Offer? = null

    private class Call(val id: String, val number: String, val name: String?, val direction: String, val sim: Int?) {
        var state = if (direction == "in") "ringing" else "dialing"
        var bridged = direction == "out"
        var held = false
        var since = 0L
        val created = System.currentTimeMillis()
    }
    private var call: Call? = null
    private var call2: Call? = null
    private var calls = 0
    @Volatile private var audioOn = false
    private val frames = AtomicInteger()
    private val dtmf = StringBuilder()

    val pairLink: String get() = "zenvavan://pair?k=$key&h=${hosts.joinToString(",")}&p=$port"
    private val name: String get() = synchronized(lock) { state.optString("name", "Stand-in phone") }

    fun start() {
        folder.mkdirs()
        storage.mkdirs()
        if (!dataFile.exists()) dataFile.writeText(sample().toString(2))
        state = JSONObject(dataFile.readText())
        key = keyFile.takeIf { it.exists() }?.readText()?.trim()?.takeIf { Secure.pairingKeyBytes(it) != null }
            ?: Secure.newPairingKey().also { keyFile.writeText(it) }
        val site = localAddresses()
        hosts = site.mapNotNull { it.hostAddress } + "127.0.0.1"
        val srv = ServerSocket(port).also { server = it }
        thread(name = "phone-accept", isDaemon = true) {
            while (!srv.isClosed) {
                val s = runCatching { srv.accept() }.getOrNull() ?: break
                thread(name = "phone-conn", isDaemon = true) { serve(s) }
            }
        }
        // Announce as Link.discover browses for it; registering probes for a few seconds, so off this thread.
        thread(name = "phone-mdns", isDaemon = true) {
            for (addr in site) runCatching {
                val d = JmDNS.create(addr)
                synchronized(dns) { dns += d }
                d.registerService(ServiceInfo.create("${Protocol.SERVICE_TYPE}.local.", name, port, "Zenvavan stand-in"))
            }.onFailure { say("mDNS on $addr failed: ${it.message}") }
        }
    }

    fun stop() {
        runCatching { server?.close() }
        sockets.forEach { runCatching { it.close() } }
        synchronized(dns) { dns.forEach { runCatching { it.unregisterAllServices(); it.close() } }; dns.clear() }
    }

    fun received(): List<JSONObject> = synchronized(log) { log.map { JSONObject(it.toString()) } }
    fun data(): JSONObject = synchronized(lock) { JSONObject(state.toString()) }
    fun audioFrames(): Int = frames.get()

    // ---- connections ---------------------------------------------------------------------

    private fun serve(socket: Socket) {
        sockets += socket
        try {
            socket.tcpNoDelay = true
            socket.soTimeout = 10_000
            val r = FrameReader(socket.getInputStream())
            val w = FrameWriter(socket.getOutputStream())
            val hello = (r.read() as? Frame.Json)?.message ?: return
            if (hello.optString("t") != "hello") return
            if (hello.optInt("v") != Protocol.VERSION) {
                w.send("error", "code" to "version",
                    "msg" to "Update Zenvavan on this computer: this phone speaks protocol version ${Protocol.VERSION}.")
                return
            }
            val who = hello.optString("name").ifEmpty { socket.inetAddress.hostAddress }
            when (hello.optString("role")) {
                ComputerPairing.ROLE -> {
                    val offer = waitOffer ?: return
                    if (!handshake(hello, r, w, offer.secret, who)) return
                    w.send("pair", "link" to pairLink, "name" to name)
                    waitOffer = null
                    say("sent the pair link to $who's search")
                }
                "main" -> {
                    if (!handshake(hello, r, w, Secure.pairingKeyBytes(key)!!, who) || refused(w, who)) return
                    val conn = Conn(socket, w)
                    main?.let { old -> runCatching { old.socket.close() } }
                    main = conn
                    say("$who connected")
                    socket.soTimeout = 30_000
                    greet(conn)
                    while (true) when (val f = r.read()) {
                        is Frame.Json -> {
                            synchronized(log) { log += JSONObject(f.message.toString()) }
                            onMessage(conn, f.message)
                        }
                        is Frame.Audio -> onAudio(conn, f)
                        is Frame.Data -> {}
                    }
                }
                "files" -> {
                    if (!handshake(hello, r, w, Secure.pairingKeyBytes(key)!!, who) || refused(w, who)) return
                    socket.soTimeout = 60_000
                    StandInFiles(storage) { synchronized(lock) { state.optJSONObject("files") ?: JSONObject() } }.serve(r, w)
                }
            }
        } catch (e: Exception) {
            // the computer went away, or the stand-in closed it
        } finally {
            runCatching { socket.close() }
            sockets -= socket
            if (main?.socket === socket) {
                main = null
                say("main connection closed")
            }
        }
    }

    /** A computer with another key (or another offer's secret) fails here and is closed, as the real phone would. */
    private fun handshake(hello: JSONObject, r: FrameReader, w: FrameWriter, secret: ByteArray, who: String): Boolean {
        val why = runCatching { Secure.serverHandshake(hello, r, w, secret) }.getOrElse { "it left the handshake: ${Secure.WRONG_KEY}" }
        why?.let { say("refused ${hello.optString("role")} connection from $who: $it") }
        return why == null
    }

    /** A lapsed licence or subscription ("refused" in phone.json) answers every connection with its error. */
    private fun refused(w: FrameWriter, who: String): Boolean {
        val (code, msg) = synchronized(lock) {
            state.optJSONObject("refused")?.let { it.optString("code") to it.optString("msg") }
        } ?: return false
        w.send("error", "code" to code, "msg" to msg)
        say("refused $who: $code (until \"refused\" is removed from phone.json)")
        return true
    }

    private fun greet(conn: Conn) {
        val (hello, rest) = synchronized(lock) {
            FrameWriter.json("hello",
                "features" to JSONArray(listOf("sms", "calllog", "contacts", "contact_edit", "files")),
                "device" to state.optString("name", "Stand-in phone"),
                "engine" to state.optBoolean("engine", true),
                "hosts" to JSONArray(hosts)) to
                listOf(FrameWriter.json("sims", "sims" to JSONArray((state.optJSONArray("sims") ?: JSONArray()).toString())), deviceMsg(), filtersMsg())
        }
        conn.writer.send(hello)
        rest.forEach { conn.writer.send(it) }
    }

    private fun deviceMsg() = JSONObject((state.optJSONObject("device") ?: JSONObject()).toString()).put("t", "device")
    private fun filtersMsg(): JSONObject {
        val f = filters()
        return JSONObject(FrameWriter.json("filters", "blocked" to (f.optJSONArray("blocked") ?: JSONArray()),
            "spam" to f.optBoolean("spam", true), "hidden" to f.optBoolean("hidden"),
            "pinned" to (f.optJSONArray("pinned") ?: JSONArray())).toString())
    }

    /** Sends on the live main connection, if any. */
    private fun send(m: JSONObject) {
        val c = main ?: return say("(not connected: ${m.optString("t")} not sent)")
        try { c.writer.send(m) } catch (e: IOException) { runCatching { c.socket.close() } }
    }

    // ---- what the computer sends --------------------------------------------------------

    private fun onMessage(conn: Conn, m: JSONObject) {
        val out = ArrayList<JSONObject>()
        synchronized(lock) { handle(m, out) }
        out.forEach { runCatching { conn.writer.send(it) } }
    }

    private fun handle(m: JSONObject, out: MutableList<JSONObject>) {
        when (val t = m.optString("t")) {
            "ping" -> out += FrameWriter.json("pong")
            "ack" -> {}
            "sms_sync" -> {
                val all = objs(arr("texts")).sortedByDescending { it.optLong("time") }
                if (m.optBoolean("full")) {
                    batches(all, 200) { part, more ->
                        out += FrameWriter.json("sms_batch", "messages" to JSONArray(part.map(::textOut)), "more" to more, "total" to all.size)
                    }
                } else {
                    val newer = all.filter { it.optLong("time") > m.optLong("since") }
                    out += FrameWriter.json("sms_batch", "messages" to JSONArray(newer.map(::textOut)), "more" to false, "total" to newer.size)
                    if (m.optBoolean("ids")) batches(all.map { idOut(it.optString("id")) }, Protocol.IDS_PER_FRAME) { part, more ->
                        out += FrameWriter.json("sms_ids", "ids" to JSONArray(part), "more" to more)
                    }
                }
            }
            "sms_get" -> {
                val ids = strings(m.optJSONArray("ids")).toSet()
                val found = objs(arr("texts")).filter { it.optString("id") in ids }
                out += FrameWriter.json("sms_batch", "messages" to JSONArray(found.map(::textOut)), "more" to false, "total" to found.size)
            }
            "calllog_sync" -> {
                val all = objs(arr("calls")).sortedByDescending { it.optLong("time") }
                batches(all, 200) { part, more ->
                    out += FrameWriter.json("calllog_batch", "calls" to JSONArray(part.map { c ->
                        JSONObject(c.toString()).also { o ->
                            if (o.optString("name").isEmpty()) contactName(o.optString("number"))?.let { o.put("name", it) }
                        }
                    }), "more" to more)
                }
            }
            "contacts_sync" -> batches(objs(arr("contacts")), 200) { part, more ->
                out += FrameWriter.json("contacts_batch", "contacts" to JSONArray(part), "more" to more)
            }
            "sms_send" -> {
                val to = m.optString("to")
                val text = JSONObject().put("id", nextId("texts")).put("address", to).put("body", m.optString("body"))
                    .put("time", System.currentTimeMillis()).put("box", "out").put("status", "sent").put("read", true)
                    .put("ref", m.optString("ref"))
                if (!m.isNull("sim")) text.put("sim", m.optInt("sim"))
                contactName(to)?.let { text.put("name", it) }
                arr("texts").put(text)
                save()
                say("sent to $to: ${text.optString("body")}")
                out += FrameWriter.json("sms", "message" to textOut(text))
            }
            "sms_read" -> {
                val ids = strings(m.optJSONArray("ids")).toSet()
                objs(arr("texts")).filter { it.optString("id") in ids }.forEach { it.put("read", true) }
                save()
            }
            "sms_delete" -> {
                val ids = strings(m.optJSONArray("ids")).toSet()
                val texts = arr("texts")
                val removed = ArrayList<Any>()
                for (i in texts.length() - 1 downTo 0) {
                    val id = texts.getJSONObject(i).optString("id")
                    if (id in ids) { texts.remove(i); removed += idOut(id) }
                }
                if (removed.isNotEmpty()) {
                    save()
                    say("deleted ${removed.size} text(s)")
                    out += FrameWriter.json("sms_deleted", "ids" to JSONArray(removed), "android" to false)
                }
            }
            "filters_set" -> {
                val f = filters()
                for (k in listOf("blocked", "spam", "hidden", "pinned")) if (m.has(k)) f.put(k, m.get(k))
                save()
                out += filtersMsg()
            }
            "contact_set" -> {
                val id = m.optString("id").takeIf { !m.isNull("id") && it.isNotEmpty() } ?: nextId("contacts")
                val contacts = arr("contacts")
                val contact = JSONObject().put("id", id).put("name", m.optString("name"))
                    .put("numbers", m.optJSONArray("numbers") ?: JSONArray())
                val at = objs(contacts).indexOfFirst { it.optString("id") == id }
                if (at >= 0) contacts.put(at, contact) else contacts.put(contact)
                save()
                say("contact saved: ${contact.optString("name")}")
                out += FrameWriter.json("contact_saved", "id" to id)
            }
            "find_phone" -> {
                say(if (m.optBoolean("on")) "FIND PHONE: ringing loudly" else "find phone: stopped")
                out += FrameWriter.json("find_phone", "on" to m.optBoolean("on"))
            }
            "dial" -> {
                val number = m.optString("number")
                val c = Call("c${++calls}", number, contactName(number), "out", if (m.isNull("sim")) null else m.optInt("sim"))
                call = c
                say("dialing $number (event `answered` picks up, `end` hangs up)")
                out += callMsg(c)
            }
            "answer" -> {
                val c = find(m) ?: return
                if (c.state != "ringing") return
                if (c === call2) call?.let { it.held = true; out += callMsg(it) }
                c.state = "active"; c.bridged = true; c.since = System.currentTimeMillis()
                out += callMsg(c)
                if (!audioOn) out += audio(true)
                say("answered ${c.number} on the computer")
            }
            "reject", "hangup" -> {
                val c = find(m) ?: return
                say("${if (t == "reject") "declined" else "hung up"} ${c.number} on the computer")
                out += if (c === call) endPrimary(false) else endSecond()
            }
            "hold" -> {
                val c = find(m) ?: return
                val on = m.optBoolean("on")
                if (!on) listOfNotNull(call, call2).filter { it !== c && it.state == "active" && !it.held }
                    .forEach { it.held = true; out += callMsg(it) }
                c.held = on
                out += callMsg(c)
                if (!on && c.bridged && !audioOn) out += audio(true)
                say("${c.number} ${if (on) "on hold" else "off hold"}")
            }
            "dtmf" -> {
                dtmf.append(m.optString("digits"))
                say("dtmf ${m.optString("digits")} (this call: $dtmf)")
            }
            else -> say("(unhandled from the computer: $t)")
        }
    }

    private fun onAudio(conn: Conn, frame: Frame.Audio) {
        val live = synchronized(lock) { listOfNotNull(call, call2).any { it.state == "active" && it.bridged && !it.held } }
        if (!live) return
        frames.incrementAndGet()
        runCatching { conn.writer.sendAudio(frame.pcm) }
    }

    // ---- calls --------------------------------------------------------------------------

    private fun find(m: JSONObject): Call? = listOfNotNull(call, call2).firstOrNull { it.id == m.optString("id") }

    private fun callMsg(c: Call, missed: Boolean = false): JSONObject =
        JSONObject().put("t", if (c === call2) "call2" else "call").put("id", c.id).put("state", c.state)
            .put("number", c.number).put("direction", c.direction).put("bridged", c.bridged).put("held", c.held)
            .also { o ->
                c.name?.let { o.put("name", it) }
                c.sim?.let { o.put("sim", it) }
                if (missed) o.put("missed", true)
            }

    private fun audio(on: Boolean): JSONObject {
        audioOn = on
        if (on) { frames.set(0); main?.writer?.resetAudioSequence() }
        else say("call audio: ${frames.get()} frame(s) received and sent back")
        return FrameWriter.json("audio", "on" to on)
    }

    /** Ends [c] and logs it; the message still goes out under the name it had (call or call2). */
    private fun ended(c: Call, missed: Boolean): JSONObject {
        c.state = "ended"
        val msg = callMsg(c, missed)
        val type = if (c.direction == "out") "out" else if (missed) "missed" else "in"
        val duration = if (c.since > 0) ((System.currentTimeMillis() - c.since) / 1000).toInt() else 0
        arr("calls").put(JSONObject().put("number", c.number).put("name", c.name ?: "").put("time", c.created)
            .put("duration", duration).put("type", type).also { o -> c.sim?.let { o.put("sim", it) } })
        save()
        return msg
    }

    /** Ends the primary call; a second call, if any, then becomes the primary. */
    private fun endPrimary(missed: Boolean): List<JSONObject> {
        val c = call ?: return emptyList()
        val out = mutableListOf(ended(c, missed))
        call = call2
        call2 = null
        dtmf.clear()
        if (audioOn) out += audio(false)
        call?.let { next ->
            out += callMsg(next)
            if (next.bridged && next.state == "active") out += audio(true)
        }
        return out
    }

    private fun endSecond(): List<JSONObject> {
        val c = call2 ?: return emptyList()
        val msg = ended(c, false)
        call2 = null
        return listOf(msg)
    }

    // ---- events -------------------------------------------------------------------------

    fun event(line: String) {
        val text = line.trim()
        val word = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "").trim()
        val arg = rest.substringBefore(' ')
        val out = ArrayList<JSONObject>()
        when (word) {
            "" -> return
            "pair" -> {
                val offer = ComputerPairing.parse(rest) ?: return say("not a zenvavan://link code")
                thread(name = "phone-pair", isDaemon = true) {
                    val ok = ComputerPairing.send(offer, pairLink, name)
                    say(if (ok) "paired with ${offer.name}" else "pairing with ${offer.name} failed")
                }
            }
            "wait" -> {
                waitOffer = ComputerPairing.parse(rest) ?: return say("not a zenvavan://link code")
                say("waiting for ${waitOffer?.name}'s search")
            }
            "sms" -> synchronized(lock) {
                val number = arg
                val body = rest.substringAfter(' ', "")
                val text = JSONObject().put("id", nextId("texts")).put("address", number).put("body", body)
                    .put("time", System.currentTimeMillis()).put("box", "in").put("read", false)
                contactName(number)?.let { text.put("name", it) }
                firstSim()?.let { text.put("sim", it) }
                arr("texts").put(text)
                save()
                val json = textOut(text)
                if (isBlocked(number)) json.put("filtered", true)
                out += FrameWriter.json("sms", "message" to json)
            }
            "ring", "ring2" -> synchronized(lock) {
                val c = Call("c${++calls}", arg, contactName(arg), "in", firstSim())
                when {
                    call == null -> call = c
                    call2 == null -> call2 = c
                    else -> return say("the phone already has two calls")
                }
                out += callMsg(c)
            }
            "answered" -> synchronized(lock) {
                val c = listOfNotNull(call, call2).firstOrNull { it.state == "dialing" } ?: return say("no call is dialing")
                c.state = "active"; c.since = System.currentTimeMillis()
                out += callMsg(c)
                if (c.bridged && !audioOn) out += audio(true)
            }
            "pickup" -> synchronized(lock) {
                val c = call?.takeIf { it.state == "ringing" } ?: return say("no call is ringing")
                c.state = "active"; c.bridged = false; c.since = System.currentTimeMillis()
                out += callMsg(c)
                say("answered ${c.number} on the phone")
            }
            "end" -> synchronized(lock) {
                val c = call ?: return say("no call")
                out += endPrimary(c.state == "ringing")
            }
            "battery" -> synchronized(lock) {
                val device = state.optJSONObject("device") ?: JSONObject().also { state.put("device", it) }
                device.put("battery", arg.toIntOrNull() ?: return say("battery <n> [charging]"))
                device.put("charging", rest.contains("charging"))
                save()
                out += deviceMsg()
            }
            "error" -> {
                val conn = main
                val msg = rest.substringAfter(' ', "")
                val lapsed = arg in listOf("license", "subscription")
                if (lapsed) synchronized(lock) { state.put("refused", JSONObject().put("code", arg).put("msg", msg)); save() }
                send(FrameWriter.json("error", "code" to arg, "msg" to msg))
                if (arg == "replaced") conn?.let { runCatching { it.socket.close() } }
                if (lapsed) sockets.forEach { runCatching { it.close() } }
            }
            "rekey" -> {
                key = Secure.newPairingKey()
                keyFile.writeText(key)
                println(pairLink)
                sockets.forEach { runCatching { it.close() } }
            }
            else -> say("events: pair|wait <zenvavan://link?…>, sms <number> <text>, ring|ring2 <number>, answered, pickup, end, " +
                "battery <n> [charging], error <code> <message>, rekey")
        }
        out.forEach(::send)
    }

    // ---- the data -----------------------------------------------------------------------

    private fun arr(name: String): JSONArray = state.optJSONArray(name) ?: JSONArray().also { state.put(name, it) }
    private fun objs(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }
    private fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.get(it).toString() }
    private fun filters(): JSONObject = state.optJSONObject("filters") ?: JSONObject().also { state.put("filters", it) }
    private fun idOut(id: String): Any = id.toLongOrNull() ?: id
    /** A new id, never one used before (kept in the data as "last_<name>_id"), as the phone's ids are. */
    private fun nextId(name: String): String {
        val used = objs(arr(name)).mapNotNull { it.optString("id").toLongOrNull() }.maxOrNull() ?: 0
        val id = maxOf(used, state.optLong("last_${name}_id")) + 1
        state.put("last_${name}_id", id)
        return id.toString()
    }
    private fun firstSim(): Int? = state.optJSONArray("sims")?.optJSONObject(0)?.optInt("slot")
    private fun isBlocked(number: String) = Filters.from(filters()).isBlocked(number)

    private fun contactName(number: String): String? {
        val k = PhoneKey.of(number).takeIf { it.isNotEmpty() } ?: return null
        return objs(arr("contacts")).firstOrNull { c ->
            objs(c.optJSONArray("numbers") ?: JSONArray()).any { PhoneKey.of(it.optString("number")) == k }
        }?.optString("name")
    }

    /** A text as the computer reads it (TextMessage.from), with the text it reacts to, if it is a reaction. */
    private fun textOut(t: JSONObject): JSONObject {
        val incoming = t.optString("box", "in") == "in"
        val o = JSONObject().put("id", idOut(t.optString("id"))).put("address", t.optString("address"))
            .put("body", t.optString("body")).put("time", t.optLong("time")).put("box", if (incoming) "in" else "out")
            .put("read", t.optBoolean("read", !incoming)).put("status", t.optString("status", if (incoming) "received" else "sent"))
        (contactName(t.optString("address")) ?: t.optString("name").takeIf { it.isNotEmpty() })?.let { o.put("name", it) }
        if (t.has("sim") && !t.isNull("sim")) o.put("sim", t.optInt("sim"))
        t.optString("ref").takeIf { it.isNotEmpty() }?.let { o.put("ref", it) }
        Reactions.parse(t.optString("body"))?.let { r ->
            val key = PhoneKey.of(t.optString("address"))
            objs(arr("texts"))
                .filter { it !== t && PhoneKey.of(it.optString("address")) == key && it.optLong("time") <= t.optLong("time") }
                .sortedByDescending { it.optLong("time") }
                .firstOrNull { Reactions.matches(r.quoted, it.optString("body")) }
                ?.let { target ->
                    o.put("reaction", JSONObject().put("id", target.optString("id")).put("emoji", r.emoji).put("removed", r.removed))
                }
        }
        return o
    }

    private fun <T> batches(all: List<T>, size: Int, each: (List<T>, Boolean) -> Unit) {
        if (all.isEmpty()) return each(emptyList(), false)
        val parts = all.chunked(size)
        parts.forEachIndexed { i, part -> each(part, i < parts.size - 1) }
    }

    private fun save() {
        val tmp = File(folder, "phone.json.tmp")
        tmp.writeText(state.toString(2))
        if (!tmp.renameTo(dataFile)) { dataFile.delete(); tmp.renameTo(dataFile) }
    }

    private fun say(line: String) = println(line)

    /** The sample phone.json written when there is none: texts in three conversations, calls, contacts, two SIMs. */
    private fun sample(): JSONObject {
        val now = System.currentTimeMillis()
        fun ago(minutes: Int) = now - minutes * 60_000L
        fun text(id: Int, address: String, name: String, body: String, minutes: Int, box: String, read: Boolean, sim: Int) =
            """{"id": "$id", "address": "$address", "name": "$name", "body": "$body", "time": ${ago(minutes)}, "box": "$box", "read": $read, "sim": $sim}"""
        return JSONObject("""{"name": "Stand-in phone", "engine": true,
            "sims": [{"slot": 0, "name": "", "carrier": "Carrier A", "number": "+15550100"},
                     {"slot": 1, "name": "Work", "carrier": "Carrier B", "number": "+15550200"}],
            "device": {"battery": 80, "charging": false, "signal": 3, "carrier": "Carrier A", "network": "LTE"},
            "filters": {"blocked": [], "spam": true, "hidden": false, "pinned": []},
            "files": {"access": true, "upload": true},
            "texts": [${listOf(
                text(1, "+15550101", "Ann", "Are we still on for lunch tomorrow?", 300, "in", true, 0),
                text(2, "+15550101", "Ann", "Yes, 12:30 at the usual place", 290, "out", true, 0),
                text(3, "+15550101", "Ann", "Loved “Yes, 12:30 at the usual place”", 285, "in", true, 0),
                text(4, "+15550101", "Ann", "I might be ten minutes late", 20, "in", false, 0),
                text(5, "+15550102", "Bob", "Can you send me the photos from Saturday?", 1500, "in", true, 1),
                text(6, "+15550102", "Bob", "Sure, tonight", 1490, "out", true, 1),
                text(7, "+15550199", "", "Your verification code is 482913", 5, "in", false, 0)).joinToString(",")}],
            "calls": [{"number": "+15550101", "name": "Ann", "time": ${ago(400)}, "duration": 42, "type": "in", "sim": 0},
                      {"number": "+15550102", "name": "Bob", "time": ${ago(200)}, "duration": 0, "type": "missed", "sim": 1},
                      {"number": "+15550199", "name": "", "time": ${ago(60)}, "duration": 125, "type": "out", "sim": 0}],
            "contacts": [{"id": "1", "name": "Ann", "numbers": [{"number": "+15550101", "label": "mobile"}]},
                         {"id": "2", "name": "Bob", "numbers": [{"number": "+15550102", "label": "mobile"}, {"number": "+15550112", "label": "work"}]},
                         {"id": "3", "name": "Carol", "numbers": [{"number": "+15550103", "label": "home"}]}]}""")
    }
}

/** FOLDER [PORT]: start, print the link, then read events from standard input. */
fun main(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: return println("usage: FOLDER [PORT]"))
    val phone = PhoneStandIn(folder, args.getOrNull(1)?.toIntOrNull() ?: Protocol.PORT)
    phone.start()
    println(phone.pairLink)
    println("listening on port ${phone.port}; serving ${File(folder, "storage")}; type events (an unknown one lists them)")
    System.`in`.bufferedReader().forEachLine { runCatching { phone.event(it) }.onFailure { e -> println("event failed: $e") } }
    // Without standard input (run in the background) it goes on serving until it is stopped.
    println("standard input closed: serving until stopped")
    Thread.currentThread().join()
}
