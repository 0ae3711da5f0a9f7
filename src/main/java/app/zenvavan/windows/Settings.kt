/*
 * Keeps the app's local settings in one JSON object, loaded from settings.json when the object is
 * first used and rewritten in full on every change. All reads and writes go through synchronized
 * helpers on the object, so the JSON state is shared across threads under one lock. The pairing
 * key is stored Base64-encoded after DPAPI protection. Pairing links fill in key, hosts, port and
 * networks in one call, and unpairing clears them. The start-with-Windows flag is not kept in the
 * JSON; it lives under the per-user registry Run key and is managed through reg.exe.
 */
package app.zenvavan.windows

import app.zenvavan.protocol.Protocol
import app.zenvavan.protocol.Secure
import com.sun.jna.platform.win32.Crypt32Util
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

/** Everything persisted locally. The pairing key is DPAPI-encrypted at rest. */
object Settings {
    /**
     * Uses APPDATA, or the user's home when that variable is missing, and creates the folder on
     * first access of the object.
     */
    val dir: File = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "Zenvavan").apply { mkdirs() }
    private val file = File(dir, "settings.json")
    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    /**
     * A missing or unparsable file yields an empty object, so every getter falls back to its
     * default.
     */
    private var json: JSONObject = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }

    /**
     * A null value removes the key, which is how nullable setters such as pairingKey and
     * preferredSim clear a setting; write failures are ignored, so the in-memory value stays
     * changed.
     */
    @Synchronized private fun put(key: String, value: Any?) {
        if (value == null) json.remove(key) else json.put(key, value)
        runCatching {
            // write to a temp file first, then replace settings.json with it
            val tmp = File(dir, "settings.json.tmp")
            tmp.writeText(json.toString(1))
            // Windows rename fails when the target exists, so the old file is deleted and the
            // rename retried.
            if (!tmp.renameTo(file)) {
                file.delete(); tmp.renameTo(file)
            }
        }
    }

    /**
     * Returns null both for a missing key and for an empty string.
     */
    @Synchronized private fun string(key: String): String? =
        json.optString(key).takeIf { json.has(key) && it.isNotEmpty() }

    @Synchronized private fun bool(key: String, default: Boolean): Boolean =
        json.optBoolean(key, default)

    var pairingKey: String?
        get() = string("key")?.let {
            // Any Base64 or DPAPI failure gives null, so paired turns false.
            runCatching {
                String(Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(it)), Charsets.UTF_8)
            }.getOrNull()
        }
        set(value) = put("key", value?.let { Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(it.toByteArray(Charsets.UTF_8))) })

    val paired get() = pairingKey != null

    /**
     * Stored as one comma-joined string; the setter trims, drops blanks, removes duplicates and
     * keeps the first 8, so [" a ", "", "a", "b"] becomes "a,b".
     */
    var hosts: List<String>
        get() = (string("hosts") ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        set(value) = put("hosts", value.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(8).joinToString(","))
    var port: Int
        get() = synchronized(this) { json.optInt("port", Protocol.PORT) }
        set(value) = put("port", value)

    var peer: String?
        get() = string("peer")
        set(value) = put("peer", value)
    var networks: List<String>
        get() = synchronized(this) { json.optJSONArray("networks")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList() }
        set(value) = put("networks", JSONArray(value))
    /**
     * Generated once on first read and persisted, so later reads return the same id.
     */
    val deviceId: String
        get() = string("device") ?: UUID.randomUUID().toString().also { put("device", it) }

    var enabled: Boolean
        get() = bool("enabled", true)
        set(value) = put("enabled", value)
    var incomingCalls: Boolean
        get() = bool("incoming_calls", true)
        set(value) = put("incoming_calls", value)
    var textAlerts: Boolean
        get() = bool("text_alerts", true)
        set(value) = put("text_alerts", value)
    var hideTexts: Boolean
        get() = bool("hide_texts", false)
        set(value) = put("hide_texts", value)
    var batteryAlert: Boolean
        get() = bool("battery_alert", true)
        set(value) = put("battery_alert", value)
    var disconnectAlert: Boolean
        get() = bool("disconnect_alert", false)
        set(value) = put("disconnect_alert", value)
    var keepRunning: Boolean
        get() = bool("keep_running", true)
        set(value) = put("keep_running", value)
    var preferredSim: Int?
        get() = synchronized(this) { if (json.has("sim")) json.optInt("sim") else null }
        set(value) = put("sim", value)

    var microphone: String?
        get() = string("microphone")
        set(value) = put("microphone", value)
    var speaker: String?
        get() = string("speaker")
        set(value) = put("speaker", value)

    /** Parse a zenvavan://pair?... link. Returns true when imported. */
    fun pair(link: String): Boolean {
        val s = link.trim()
        if (!s.startsWith("zenvavan://pair?")) return false
        // Parts without '=' or with an empty name are dropped, undecodable values become "", and a
        // repeated name keeps its last value.
        val q = s.substringAfter('?').split('&').mapNotNull {
            val k = it.substringBefore('=', "")
            if (k.isEmpty()) null else k to runCatching { URLDecoder.decode(it.substringAfter('='), "UTF-8") }.getOrDefault("")
        }.toMap()
        val key = q["k"] ?: return false
        if (Secure.pairingKeyBytes(key) == null) return false
        pairingKey = key
        hosts = (q["h"] ?: "").split(",")
        port = q["p"]?.toIntOrNull() ?: Protocol.PORT
        networks = (q["s"] ?: "").split(",").filter { it.isNotEmpty() }
        enabled = true
        return true
    }

    /**
     * Port, device id, toggles and device choices are left as they were.
     */
    fun unpair() {
        pairingKey = null
        hosts = emptyList()
        peer = null
        networks = emptyList()
    }

    // Start with Windows is only offered when running as Zenvavan.exe; that path is what gets registered.
    private fun exe(): String? =
        ProcessHandle.current().info().command().orElse(null)?.takeIf { it.endsWith("Zenvavan.exe", true) }
    val canStartWithWindows get() = exe() != null
    var startWithWindows: Boolean
        get() = runCatching {
            // Exit code 0 means the value exists; output is drained so the process cannot block on
            // a full pipe.
            val p = ProcessBuilder("reg", "query", RUN_KEY, "/v", "Zenvavan")
                .redirectErrorStream(true).start()
            p.inputStream.readBytes()
            p.waitFor() == 0
        }.getOrDefault(false)
        set(value) {
            // Does nothing unless running as Zenvavan.exe; the registered command adds
            // --background, and /f overwrites without a prompt.
            val exe = exe() ?: return
            runCatching {
                val args = if (value) listOf("reg", "add", RUN_KEY, "/v", "Zenvavan", "/t", "REG_SZ", "/d", "\"$exe\" --background", "/f")
                            else listOf("reg", "delete", RUN_KEY, "/v", "Zenvavan", "/f")
                val p = ProcessBuilder(args).redirectErrorStream(true).start()
                p.inputStream.readBytes()
                p.waitFor()
            }
        }
}
