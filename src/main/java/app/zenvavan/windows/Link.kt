package app.zenvavan.windows

import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import kotlin.concurrent.thread
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Outgoing connection to the phone.
 *
 * Keeps trying to stay connected:
 *
 *   1. Try the saved addresses first.
 *   2. If none works, browse the LAN for `_zenvavan._tcp` for a few seconds.
 *
 * A refused handshake is reported through [Listener.onRefused].
 */
class Link(private val listener: Listener) {

    interface Listener {
        fun onHello(hello: JSONObject)
        fun onMessage(message: JSONObject)
        fun onAudio(frame: Frame.Audio)
        fun onDisconnected()

        /** The phone refused this desktop; [code] says why. */
        fun onRefused(code: String, message: String?)

        fun log(line: String)
    }

    @Volatile private var running = true
    @Volatile private var socket: Socket? = null
    @Volatile var writer: FrameWriter? = null
        private set

    @Volatile var host: String? = null
        private set

    /** Set after a refusal so the loop waits before retrying. */
    @Volatile private var holdOffMs = 0L
    private val waiter = Object()

    /** Control messages are written from this single thread. */
    private val out = Executors.newSingleThreadExecutor { Thread(it, "link-out").apply { isDaemon = true } }

    val connected: Boolean get() = writer != null

    fun start() {
        thread(name = "link", isDaemon = true) { run() }
    }

    fun stop() {
        running = false
        runCatching { socket?.close() }
        wake()
        out.shutdown()
    }

    /** Cuts the current wait short so the loop retries now. */
    fun wake() {
        // Zeroing the hold-off lets the next round start without the refusal wait.
        holdOffMs = 0
        synchronized(waiter) { waiter.notifyAll() }
    }

    fun reconnectNow() {
        runCatching { socket?.close() }
        wake()
    }

    // --- send -------------------------------------------------------------

    /**
     * Control messages are queued on [out], never sent from the caller's
     * thread. A failed write is only logged.
     */
    fun send(type: String, vararg fields: Pair<String, Any?>) {
        // The writer is captured now. A message still queued when the session ends fails its write
        // and is only logged.
        val w = writer ?: return
        val msg = FrameWriter.json(type, *fields)
        // Catches the rejection from execute() after stop() has shut down the executor.
        runCatching {
            out.execute {
                try {
                    w.send(msg)
                } catch (e: IOException) {
                    listener.log("send $type failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Audio is written inline, on the caller's thread. Returns false when
     * not connected or when the write failed.
     */
    fun sendAudio(pcm: ShortArray): Boolean {
        val w = writer ?: return false
        return try {
            w.sendAudio(pcm)
            true
        } catch (e: IOException) {
            false
        }
    }

    fun resetAudioSequence() {
        writer?.resetAudioSequence()
    }

    // --- loops ------------------------------------------------------------

    private fun run() {
        var failures = 0
        while (running) {
            // A null key means the link is disabled or not paired. The loop then idles up to 60 s,
            // or until wake().
            val key = if (Settings.enabled) Settings.pairingKey?.let { Secure.pairingKeyBytes(it) } else null
            if (key == null) {
                // Nothing to connect with; wait until woken.
                pause(60_000)
                continue
            }

            var connected = false

            // 1. Addresses that have worked before, best one first.
            val tried = Settings.hosts
            for (candidate in tried) {
                // A refusal sets holdOffMs, and that stops trying the remaining saved addresses in
                // this round.
                if (!running || holdOffMs > 0) break
                if (session(candidate, key)) {
                    connected = true
                    break
                }
            }

            // 2. Find it on the LAN.
            if (!connected && running && holdOffMs == 0L) {
                // Each local IPv4 address browses for 3 s. Addresses that already failed above are
                // not retried.
                for (found in discover(3000).filterNot { it in tried }) {
                    // session() blocks for the whole connected lifetime, so at most one found
                    // address is used per round.
                    if (!connected && session(found, key)) {
                        listener.log("found the phone by mDNS at $found")
                        connected = true
                    }
                }
            }

            if (!running) return

            // Back-off after failed rounds: 1 s, 2 s, 3 s, 4 s, then 5 s from the fifth failure
            // on. A refusal hold-off takes precedence.
            failures = if (connected) 0 else failures + 1
            val wait = when {
                holdOffMs > 0 -> holdOffMs
                connected -> 500L
                else -> min(1_000L * failures, 5_000L)
            }
            pause(wait)
        }
    }

    /** Browses from every local IPv4 address; dedupe the results. */
    private fun discover(ms: Long): List<String> {
        val out = LinkedHashSet<String>()
        for (addr in localAddresses()) {
            val found = runCatching {
                // One JmDNS instance per address, closed after browsing. A failure on one address
                // yields no results from it.
                JmDNS.create(addr).use { dns ->
                    dns.list("_zenvavan._tcp.local.", ms)
                        .flatMap { it.inet4Addresses.toList() }
                        .mapNotNull { it.hostAddress }
                }
            }.getOrDefault(emptyList())
            out += found
        }
        return out.toList()
    }

    /**
     * One connected lifetime. Returns true once a connected session ends,
     * false if connecting or the handshake failed.
     */
    private fun session(candidate: String, key: ByteArray): Boolean {
        val sock = Socket()
        val started = System.currentTimeMillis()
        try {
            sock.connect(InetSocketAddress(candidate, Settings.port), 3000)
        } catch (e: IOException) {
            runCatching { sock.close() }
            return false        // not this one — move on
        }
        // Published before the handshake so that stop() or reconnectNow() can close a socket stuck
        // in the handshake.
        socket = sock
        sock.tcpNoDelay = true

        val r = FrameReader(sock.getInputStream())
        val w = FrameWriter(sock.getOutputStream())

        try {
            // Bounds each handshake read, so a silent peer fails within 5 s.
            sock.soTimeout = 5_000
            Secure.clientHandshake(r, w, key, "main", JSONObject().apply {
                put("name", computerName())
                put("platform", "windows")
                put("device", Settings.deviceId)
                put("features", JSONArray(listOf("multicall", "filters")))
            })
        } catch (e: Exception) {
            runCatching { sock.close() }
            listener.log("handshake with $candidate failed: ${e.message}")
            // Refusals are told apart only by exception message text. Any other handshake failure
            // is logged and the next candidate is tried.
            when (e.message) {
                WRONG_KEY -> {
                    holdOffMs = 30_000
                    listener.onRefused("wrong_key", null)
                }
                else -> if (e.message?.contains("update", true) == true) {
                    holdOffMs = 60_000
                    listener.onRefused("version", e.message)
                }
            }
            return false
        }
        // A read that sees no frame for 20 s throws and ends the session. The 5 s pings and their
        // replies keep reads from timing out.
        sock.soTimeout = 20_000          // the pinger below writes every 5 s

        writer = w
        this.host = candidate
        // Moves this address to the front so it is tried first next time.
        Settings.hosts = listOf(candidate) + Settings.hosts
        listener.log("connected to $candidate in ${System.currentTimeMillis() - started} ms")

        // Keepalive; a failed ping closes the socket.
        val pinger = thread(name = "link-ping", isDaemon = true) {
            pingLoop(w, sock)
        }

        var reason = "closed"
        try {
            while (running) {
                when (val frame = r.read()) {
                    is Frame.Json -> onJson(frame.message)
                    is Frame.Audio -> listener.onAudio(frame)
                    is Frame.Data -> {}
                }
            }
        } catch (e: Exception) {
            reason = "${e.javaClass.simpleName}: ${e.message}"
        }

        // Cleared before the socket closes, so send() and sendAudio() stop writing to it and
        // connected turns false.
        this.writer = null
        this.host = null
        // Ends the pinger's sleep. A write in progress fails with IOException once the socket is
        // closed.
        pinger.interrupt()
        runCatching { sock.close() }
        listener.log("disconnected: $reason")
        listener.onDisconnected()
        return true
    }

    private fun pingLoop(w: FrameWriter, sock: Socket) {
        try {
            while (true) {
                Thread.sleep(5_000)
                w.send("ping")
            }
        } catch (e: InterruptedException) {
        } catch (e: IOException) {
            // Closing the socket makes the blocked read in session() throw, which ends the
            // session.
            runCatching { sock.close() }
        }
    }

    private fun onJson(m: JSONObject) {
        when (m.optString("t")) {
            "pong" -> Unit
            "hello" -> {
                // Learn the addresses the phone reports for itself.
                m.optJSONArray("hosts")?.let { arr ->
                    val learned = (0 until arr.length()).map { arr.getString(it) }
                    // The current address stays first, followed by the phone's own addresses, then
                    // the earlier list.
                    Settings.hosts = (Settings.hosts.take(1) + learned + Settings.hosts)
                }
                listener.onHello(m)
            }
            "error" -> when (val code = m.optString("code")) {
                // Reconnecting does not fix any of these.
                "replaced", "license", "subscription" -> {
                    holdOffMs = 60_000
                    listener.onRefused(code, m.optString("msg"))
                }
                else -> listener.onMessage(m)
            }
            else -> listener.onMessage(m)
        }
    }

    private fun pause(ms: Long) {
        synchronized(waiter) { try { waiter.wait(ms) } catch (e: InterruptedException) {} }
        // Clears a refusal hold-off only after it has been waited out. If wake() already zeroed
        // it, this does nothing.
        if (ms == holdOffMs) holdOffMs = 0
    }

    private companion object {
        const val WRONG_KEY = "this phone doesn't hold the pairing key"
    }
}

/**
 * Environment variable first, then the host name, then a fixed label; capped at 40 characters.
 */
fun computerName(): String =
    (System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "Windows PC").take(40)

/**
 * Only site-local IPv4 addresses on up, non-loopback, non-virtual interfaces; any failure gives an
 * empty list.
 */
fun localAddresses(): List<Inet4Address> =
    runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
    }.getOrDefault(emptyList())
