/*
 * Moves files between this computer and the paired phone over handshaked, framed sockets. Every
 * connection comes from open(), which tries up to three candidate hosts and returns the first one
 * whose handshake succeeds and whose hello is not an error. Listings and thumbnails go through
 * request(): it tags each message with a fresh rid and parks a queue in replies. A reader thread
 * on the shared browse session then routes each answer to its queue by rid, and a ping thread
 * keeps that session alive. Downloads and uploads each run on a daemon thread with their own
 * session and report progress and outcome through the returned Transfer.
 */
package app.zenvavan.windows

import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The file transport to the paired phone:
 * - **Browsing** runs on one lazily opened handshaked session multiplexed by
 *   `rid`; it re-opens when the previous session's socket has closed.
 * - **Transfers** (`file_get`/`file_put`) each open their own handshaked
 *   session and stream the raw bytes on it.
 */
object PhoneFiles {

    /** A failed request, carrying the phone's error [code]. */
    class FilesException(val code: String, message: String) : IOException(message)

    /**
     * Bundles one handshaked connection with its hello reply; the sent set lets the reader thread
     * fail exactly the requests still pending when the session dies.
     */
    private class Session(
        val socket: Socket,
        val reader: FrameReader,
        val writer: FrameWriter,
        val hello: JSONObject,
    ) {
        /** The rids of the requests sent on this session and not answered yet. */
        val sent: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    /** Open and handshake one fresh session to the paired phone. */
    private fun open(): Session {
        // A stored key and a parsable key are both required, and either lack gives the same "pair"
        // code.
        val keyRaw = Settings.pairingKey ?: throw FilesException("pair", "Not paired with a phone")
        val secret = Secure.pairingKeyBytes(keyRaw)
            ?: throw FilesException("pair", "Not paired with a phone")
        // The live link's host comes first, then the saved hosts, with duplicates dropped; only
        // the first three are tried.
        val hosts = (listOfNotNull(Phone.link.host) + Settings.hosts).distinct()
        // Keeps the latest failure so the caller sees why the last attempt failed; with no hosts
        // at all this "offline" error is what gets thrown.
        var last: Exception = FilesException("offline", "Not connected to the phone")
        for (host in hosts.take(3)) {
            val socket = Socket()
            try {
                // The 3s connect timeout bounds how long an unreachable host delays the next; the
                // 20s read timeout turns a silent phone into an exception on a blocking read.
                socket.connect(InetSocketAddress(host, Settings.port), 3000)
                socket.tcpNoDelay = true
                socket.soTimeout = 20_000
                val reader = FrameReader(socket.getInputStream())
                val writer = FrameWriter(socket.getOutputStream())
                Secure.clientHandshake(
                    reader, writer, secret, "files",
                    JSONObject().put("name", computerName()).put("platform", "windows"),
                )
                // The first frame after the handshake must be a JSON hello; anything else counts
                // as a failed host.
                val hello = (reader.read() as? Frame.Json)?.message ?: throw IOException("no hello")
                if (hello.optString("t") == "error") {
                    // This is caught just below like any other failure, so the next host is still
                    // tried and the phone's refusal surfaces only if it came from the last
                    // attempt.
                    throw FilesException(hello.optString("code"), hello.optString("msg"))
                }
                return Session(socket, reader, writer, hello)
            } catch (e: Exception) {
                runCatching { socket.close() }
                last = e
            }
        }
        throw last
    }

    // --- Browse session -------------------------------------------------

    private val rids = AtomicInteger()
    /**
     * Maps a rid to the queue its caller waits on; entries exist only while request() runs.
     */
    private val replies = ConcurrentHashMap<String, LinkedBlockingQueue<JSONObject>>()

    private var browse: Session? = null

    /** What the phone's hello reported on the last session. Both start open. */
    @Volatile
    var access = true
        private set

    @Volatile
    var canUpload = true
        private set

    @Synchronized
    private fun browseSession(): Session {
        // A session is reused until its socket closes; the reader and ping threads close it on any
        // error, so the next call opens a new one.
        browse?.let { if (!it.socket.isClosed) return it }
        val s = open()
        access = s.hello.optBoolean("access", true)
        // Unlike access, a hello without "upload" turns uploading off.
        canUpload = s.hello.optBoolean("upload", false)
        browse = s
        thread(isDaemon = true, name = "files-read") {
            try {
                while (true) {
                    // Non-JSON frames and keep-alive pongs carry no rid and are skipped.
                    val m = (s.reader.read() as? Frame.Json)?.message ?: continue
                    if (m.optString("t") == "pong") continue
                    // Removing the rid from sent before delivering keeps the cleanup below from
                    // also failing an answered request; a reply whose caller has gone finds no
                    // queue and is dropped.
                    m.optString("rid").let { s.sent.remove(it); replies[it]?.offer(m) }
                }
            } catch (_: Exception) {
                // The session dropped.
            } finally {
                runCatching { s.socket.close() }
                // Fail whatever still waits on this session, so a dead session surfaces instead of
                // hanging; requests on a newer session are left to it.
                s.sent.forEach {
                    // Each waiting caller gets a synthetic error reply, which request() turns into
                    // a FilesException with code "offline".
                    replies[it]?.offer(JSONObject().put("t", "error").put("code", "offline")
                        .put("msg", "The connection to the phone dropped"))
                }
            }
        }
        // Ping every 5s while the session is open.
        thread(isDaemon = true, name = "files-ping") {
            try {
                // Stops once the socket is closed by the reader thread or reset(); a failed send
                // closes the socket, which also ends the reader.
                while (!s.socket.isClosed) {
                    Thread.sleep(5000)
                    s.writer.send("ping")
                }
            } catch (_: Exception) {
                runCatching { s.socket.close() }
            }
        }
        return s
    }

    /** One multiplexed request/reply on the shared session. */
    private fun request(type: String, vararg fields: Pair<String, Any?>): JSONObject {
        // Ids are "r" plus a counter, e.g. the third request ever gets "r3".
        val rid = "r" + rids.incrementAndGet()
        val queue = LinkedBlockingQueue<JSONObject>()
        // The queue is registered before sending so a fast reply always has somewhere to land.
        replies[rid] = queue
        return try {
            val s = browseSession()
            // Recorded before sending, so a drop during or after the send still fails this
            // request.
            s.sent += rid
            // Null-valued fields are left out, so list()'s unset filters are omitted rather than
            // sent as null.
            s.writer.send(FrameWriter.json(type, "rid" to rid, *fields.filter { it.second != null }.toTypedArray()))
            // Waits up to 25s; both a timeout and an error reply surface as FilesException.
            val reply = queue.poll(25, TimeUnit.SECONDS)
                ?: throw FilesException("timeout", "The phone didn't answer")
            if (reply.optString("t") == "error") {
                throw FilesException(reply.optString("code"), reply.optString("msg").ifEmpty { "The phone refused" })
            }
            reply
        } finally {
            // Always unregisters the queue, so a late reply to a timed-out request is discarded by
            // the reader thread.
            replies.remove(rid)
        }
    }

    /** Open the browse session ahead of the first listing. */
    fun connect() {
        browseSession()
    }

    /** Drop the shared session. */
    @Synchronized
    fun reset() {
        // Closing the socket makes the old reader thread fail its pending requests; clearing
        // browse makes the next request open a fresh session.
        runCatching { browse?.socket?.close() }
        browse = null
    }

    /** A page of the phone's organised index (throws if the phone hasn't answered within 25s). */
    fun list(
        category: String? = null,
        folder: String? = null,
        query: String? = null,
        sort: String = "date",
        offset: Int = 0,
        limit: Int = 100,
    ): FilePage {
        val reply = request(
            "files_list",
            "category" to category,
            "folder" to folder,
            "query" to query?.takeIf { it.isNotBlank() },
            "sort" to sort,
            "offset" to offset,
            "limit" to limit,
        )
        val arr = reply.optJSONArray("items")
        // A reply without "items" yields an empty page, and a missing "more" reads as false.
        val items = (0 until (arr?.length() ?: 0)).map { PhoneFile.from(arr!!.getJSONObject(it)) }
        return FilePage(items, reply.optBoolean("more"))
    }

    /**
     * The access-ordered map (third argument true) makes this an LRU cache: reads refresh an
     * entry, and once an insert takes it past 400 entries the least recently used one is evicted.
     */
    private val thumbs = object : LinkedHashMap<String, ByteArray>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?) = size > 400
    }

    /** A thumbnail's raw bytes, or null. Empty entries cache a confirmed absence. */
    fun thumbnail(path: String, size: Int = 256): ByteArray? {
        // Keyed by path alone, so a cached entry answers for any size; an empty array means the
        // phone had none, and null is returned without asking again.
        synchronized(thumbs) { thumbs[path] }?.let { return if (it.isNotEmpty()) it else null }
        // Any request failure returns null without caching, so a later call retries.
        val b64 = runCatching { request("file_thumb", "path" to path, "size" to size).optString("data") }
            .getOrNull() ?: return null
        // Empty data and undecodable Base64 are both cached as a confirmed absence.
        val bytes = if (b64.isEmpty()) ByteArray(0) else runCatching { Base64.getDecoder().decode(b64) }.getOrDefault(ByteArray(0))
        synchronized(thumbs) { thumbs[path] = bytes }
        return if (bytes.isNotEmpty()) bytes else null
    }

    // --- Transfers ------------------------------------------------------

    /** Earliest free " (n)" variant of [name] in [folder]. */
    private fun freeFile(folder: File, name: String): File {
        // Characters Windows forbids in file names become "_", and an empty result becomes "file".
        val clean = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifEmpty { "file" }
        var candidate = File(folder, clean)
        var i = 2
        while (candidate.exists()) {
            val dot = clean.lastIndexOf('.')
            // If "a.tar.gz" is taken this tries "a.tar (2).gz", then "a.tar (3).gz"; a name like
            // ".env" (dot at 0) gives ".env (2)".
            val variant = if (dot > 0) "${clean.substring(0, dot)} ($i)${clean.substring(dot)}" else "$clean ($i)"
            candidate = File(folder, variant)
            i++
        }
        return candidate
    }

    /**
     * Download [file] into [folder]. Returns immediately with the live handle;
     * the bytes stream on a background thread and land under a unique name.
     */
    fun download(file: PhoneFile, folder: File): Transfer {
        val t = Transfer(file.name, upload = false)
        t.total = file.size
        thread(isDaemon = true, name = "file-get") {
            var partial: File? = null
            try {
                val s = open()
                t.socket = s.socket
                // A result already set while open() ran means the transfer ended early, so the
                // fresh session is closed unused.
                if (t.result != null) { // cancelled while connecting
                    runCatching { s.socket.close() }
                    return@thread
                }
                s.socket.use {
                    s.writer.send(FrameWriter.json("file_get", "rid" to "g", "path" to file.path))
                    folder.mkdirs()
                    val safe = file.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                    // Bytes go to a temporary name made unique by nanoTime, so an unfinished
                    // download never holds the final name.
                    val part = File(folder, "$safe.${System.nanoTime()}.zenvavan-part").also { partial = it }
                    part.outputStream().buffered().use { out ->
                        while (true) {
                            when (val frame = s.reader.read()) {
                                is Frame.Data -> {
                                    out.write(frame.bytes)
                                    // The total may be replaced by the size the phone announces in
                                    // "file_start", falling back to the listed size.
                                    t.done += frame.bytes.size
                                }
                                is Frame.Json -> when (frame.message.optString("t")) {
                                    "file_start" -> t.total = frame.message.optLong("size", file.size)
                                    "file_end" -> break
                                    "error" -> throw FilesException(
                                        frame.message.optString("code"),
                                        frame.message.optString("msg").ifEmpty { "The phone refused" },
                                    )
                                }
                                is Frame.Audio -> {}
                            }
                        }
                    }
                    // The free name is picked only after all bytes arrived, so a file created
                    // there meanwhile is not overwritten.
                    val dest = freeFile(folder, file.name)
                    if (!part.renameTo(dest)) throw IOException("Couldn't save the file")
                    t.file = dest
                    if (t.result == null) t.result = "done"
                }
            } catch (e: Exception) {
                // Removes the temporary file on any failure, including a failed rename.
                partial?.delete()
                if (t.result == null) {
                    // Only FilesException messages reach the user as they are; other exceptions,
                    // such as the failed-rename IOException, get the generic text.
                    t.result = if (e is FilesException && e.message != null) e.message!!
                    else "The download stopped: the connection to the phone dropped"
                }
            }
        }
        return t
    }

    /** Upload a local [file] to the phone via `file_put`. */
    fun upload(file: File): Transfer {
        val t = Transfer(file.name, upload = true)
        t.total = file.length()
        thread(isDaemon = true, name = "file-put") {
            try {
                val s = open()
                t.socket = s.socket
                if (t.result != null) { // cancelled while connecting
                    runCatching { s.socket.close() }
                    return@thread
                }
                s.socket.use {
                    // A longer 60s read timeout, since the phone's "file_ready" and "file_saved"
                    // answers can take longer than browse replies.
                    s.socket.soTimeout = 60_000
                    s.writer.send(FrameWriter.json("file_put", "rid" to "p", "name" to file.name, "size" to file.length()))
                    // No bytes are sent until the phone accepts the name and size; a refusal
                    // throws here.
                    uploadReply(s, "file_ready")
                    val buf = ByteArray(60_000)
                    file.inputStream().use { input ->
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // Chunks are at most 60,000 bytes, and a zero-length read sends
                            // nothing.
                            if (n > 0) s.writer.sendData(buf, n)
                            t.done += n
                        }
                    }
                    // Marks the end of the data; the phone's "file_saved" then confirms the file
                    // was stored.
                    s.writer.send(FrameWriter.json("file_done", "rid" to "p"))
                    uploadReply(s, "file_saved")
                    if (t.result == null) t.result = "done"
                }
            } catch (e: Exception) {
                if (t.result == null) {
                    t.result = if (e is FilesException && e.message != null) e.message!!
                    else "The upload stopped: the connection to the phone dropped"
                }
            }
        }
        return t
    }

    /**
     * Reads frames until one of the expected type arrives, skipping non-JSON frames and other
     * message types; only the socket's read timeout bounds the wait.
     */
    private fun uploadReply(s: Session, expected: String): JSONObject {
        while (true) {
            val m = (s.reader.read() as? Frame.Json)?.message ?: continue
            when (m.optString("t")) {
                expected -> return m
                "error" -> throw FilesException(m.optString("code"),
                    m.optString("msg").ifEmpty { "The phone refused the file" })
            }
        }
    }
}
