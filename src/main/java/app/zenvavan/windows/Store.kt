package app.zenvavan.windows

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

class Store(private val file: File = File(Settings.dir, "store.json.gz")) {

    private val messages = HashMap<String, TextMessage>()              // id → message
    private val byConversation = HashMap<String, MutableSet<String>>() // canonical number → ids
    private val deleted = HashSet<String>()
    private var calls: List<CallEntry> = emptyList()
    private var contacts: List<Contact> = emptyList()
    private var contactNames: Map<String, String> = emptyMap()         // canonical number → contact name

    /** Invoked after every change. */
    var onChange: () -> Unit = {}

    var historySynced = false
        set(value) { synchronized(this) { field = value; save() } }

    var owner: String? = null
        set(value) { synchronized(this) { field = value; save() } }

    var filters: Filters = Filters()
        set(value) { synchronized(this) { field = value; save() } }

    // Single daemon thread; changes are coalesced into one delayed write.
    private val saver = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "store-save").apply { isDaemon = true } }
    private var pending: ScheduledFuture<*>? = null

    init { load() }

    /**
     * "ref:" placeholders are ignored, so only messages that came from the phone set the newest
     * time.
     */
    @Synchronized fun newestTime(): Long? = messages.values
        .filterNot { it.id.startsWith("ref:") }
        .maxOfOrNull { it.time }

    private fun put(message: TextMessage) {
        val old = messages.put(message.id, message)
        // A message moved to another conversation leaves its old set, possibly leaving that set
        // empty. conversations() skips such empty sets.
        if (old != null && old.conversation != message.conversation) byConversation[old.conversation]?.remove(old.id)
        byConversation.getOrPut(message.conversation) { HashSet() }.add(message.id)
    }

    private fun drop(id: String) {
        val old = messages.remove(id) ?: return
        byConversation[old.conversation]?.let { ids ->
            ids.remove(id)
            // Empty sets are removed so idsOf and conversations see no stale conversations.
            if (ids.isEmpty()) byConversation.remove(old.conversation)
        }
    }

    /** Inserts or replaces a message; returns true if it was not stored before. */
    fun upsert(message: TextMessage): Boolean {
        val added: Boolean
        synchronized(this) {
            // A tombstoned id is never re-added until the phone stops reporting it.
            if (message.id in deleted) return false
            // Keep a reaction already known for the same ref or the same id.
            val reaction = message.reaction
                ?: message.ref?.let { ref -> messages.values.firstOrNull { it.ref == ref && it.reaction != null }?.reaction }
                ?: messages[message.id]?.reaction
            // Other messages with the same ref are replaced by this one.
            message.ref?.let { ref -> messages.values.filter { it.ref == ref && it.id != message.id }.forEach { drop(it.id) } }
            val previous = messages[message.id]
            added = previous == null
            // Outgoing messages are read; an incoming one already marked read stays read.
            put(message.copy(read = message.read || previous?.read == true || !message.incoming, reaction = reaction))
        }
        // Listeners run outside the lock, so they can call back into this store without holding
        // it.
        changed()
        return added
    }

    /** Stores a batch of messages from the phone; [notify] decides whether listeners are told. */
    fun receive(batch: List<TextMessage>, notify: Boolean) {
        if (batch.isEmpty()) return
        synchronized(this) {
            batch.forEach { m ->
                if (m.id !in deleted) {
                    val previous = messages[m.id]
                    // A message seen for the first time is stored as read. Only an incoming
                    // message that was already unread here and still unread on the phone stays
                    // unread.
                    put(m.copy(read = m.read || previous == null || previous.read || !m.incoming))
                }
            }
        }
        // A silent batch is still persisted but raises no onChange.
        if (notify) changed() else save()
    }

    /**
     * Reconcile with the IDs the phone still has. Returns (ids to fetch, tombstones
     * still present on the phone).
     */
    fun reconcile(phoneIds: Set<String>): Pair<List<String>, List<String>> {
        val removed: List<String>
        val result: Pair<List<String>, List<String>>
        synchronized(this) {
            // Our own "ref:" placeholders don't live on the phone — keep them.
            removed = messages.keys.filter { !it.startsWith("ref:") && it !in phoneIds }
            removed.forEach(::drop)
            // Forget tombstones the phone no longer has.
            deleted.retainAll(phoneIds)
            // Tombstoned ids are not fetched, or they would come back.
            val missing = phoneIds.filter { it !in messages && it !in deleted }
            result = missing to deleted.toList()
        }
        if (removed.isNotEmpty()) changed() else save()
        return result
    }

    fun removeDeletedOnPhone(ids: List<String>) {
        synchronized(this) { ids.forEach { drop(it); deleted.remove(it) } }
        changed()
    }

    /** Returns the numeric ids to delete on the phone ("ref:…" placeholders are not tracked). */
    fun delete(ids: List<String>): List<Long> {
        synchronized(this) { ids.forEach { drop(it); if (!it.startsWith("ref:")) deleted.add(it) } }
        changed()
        // Ids that are not numeric, such as "ref:" placeholders, are left out of the result.
        return ids.mapNotNull { it.toLongOrNull() }
    }

    @Synchronized fun idsOf(conversation: String): List<String> =
        byConversation[conversation]?.toList() ?: emptyList()

    fun markReadOnPhone(ids: List<String>) {
        synchronized(this) { ids.forEach { id -> messages[id]?.let { if (!it.read) put(it.copy(read = true)) } } }
        changed()
    }

    /** Returns the phone GUIDs to mark as read in this conversation. */
    fun markRead(conversation: String): List<Long> {
        val ids: List<String>
        synchronized(this) {
            ids = byConversation[conversation].orEmpty()
                .filter { id -> messages[id]?.let { it.incoming && !it.read } == true }
            ids.forEach { id -> messages[id]?.let { put(it.copy(read = true)) } }
        }
        // Nothing was unread, so no save or notification happens.
        if (ids.isEmpty()) return emptyList()
        changed()
        return ids.mapNotNull { it.toLongOrNull() }
    }

    fun setStatus(id: String, status: String) {
        synchronized(this) { messages[id]?.let { put(it.copy(status = status)) } }
        changed()
    }

    @Synchronized fun conversations(): List<Conversation> =
        byConversation.mapNotNull { (canonical, ids) ->
            val members = ids.mapNotNull { messages[it] }
            // Reactions whose target is stored (and that did not fail) are not used as the preview.
            val shown = members.filterNot { m ->
                val r = m.reaction
                r != null && r.to in messages && m.status != "failed"
            }
            // A conversation holding only reactions still falls back to them for its preview.
            val last = shown.ifEmpty { members }.maxByOrNull { it.time }
                ?: return@mapNotNull null
            Conversation(
                canonical,
                last.address,
                contactNames[canonical] ?: members.firstOrNull { !it.name.isNullOrEmpty() }?.name,
                last,
                members.count { it.incoming && !it.read },
                members.any { !it.incoming },
            )
        }.sortedByDescending { it.last.time }

    @Synchronized fun searchConversations(query: String): Set<String> =
        messages.values.filter { it.body.contains(query, ignoreCase = true) }
            .map { it.conversation }.toSet()

    @Synchronized fun messages(conversation: String): List<TextMessage> =
        (byConversation[conversation] ?: emptySet())
            .mapNotNull { messages[it] }
            .sortedWith(compareBy({ it.time }, { it.id }))

    /** Look up any stored message by id. */
    @Synchronized fun message(id: String): TextMessage? = messages[id]

    /** Number of conversations with unread incoming messages. */
    @Synchronized fun unreadCount(): Int =
        messages.values.filter { it.incoming && !it.read }.map { it.conversation }.toSet().size

    // ── Calls ────────────────────────────────────────────────────────────

    fun replaceCalls(list: List<CallEntry>) {
        synchronized(this) { calls = list.sortedByDescending { it.time } }
        changed()
    }

    /**
     * calls is kept newest first by replaceCalls, so take returns the most recent entries.
     */
    @Synchronized fun calls(limit: Int = 500): List<CallEntry> = calls.take(limit)

    // ── Contacts ─────────────────────────────────────────────────────────

    fun replaceContacts(list: List<Contact>) {
        synchronized(this) {
            contacts = list.sortedBy { it.name.lowercase() }
            // When a number belongs to several contacts, the first in name order wins.
            contactNames = contacts.flatMap { c -> c.numbers.map { PhoneKey.of(it.first) to c.name } }
                .distinctBy { it.first }.toMap()
        }
        changed()
    }

    @Synchronized fun contacts(): List<Contact> = contacts

    @Synchronized fun contactById(id: String): Contact? = contacts.firstOrNull { it.id == id }

    /** The contact owning [number], if any. */
    @Synchronized fun contactFor(number: String): Contact? {
        val key = PhoneKey.of(number)
        return contacts.firstOrNull { it.numbers.any { (n, _) -> PhoneKey.of(n) == key } }
    }

    /** Recent calls involving any of the contact's [numbers]. */
    @Synchronized fun callsWith(numbers: List<String>): List<CallEntry> {
        // Numbers whose key is empty are dropped so they cannot match calls with an empty key.
        val keys = numbers.map { PhoneKey.of(it) }.filter { it.isNotEmpty() }.toSet()
        return calls.filter { PhoneKey.of(it.number) in keys }
    }

    /** Best-known name for a number: contact → conversation → call log → null. */
    @Synchronized fun nameFor(number: String): String? {
        val key = PhoneKey.of(number)
        contactNames[key]?.let { return it }
        // A conversation is keyed by the same canonical number, so its first message with a
        // non-empty name supplies the fallback name.
        byConversation[key]?.firstNotNullOfOrNull { messages[it]?.name?.takeIf { n -> n.isNotEmpty() } }?.let { return it }
        return calls.firstOrNull { PhoneKey.of(it.number) == key && !it.name.isNullOrEmpty() }?.name
    }

    fun erase() {
        synchronized(this) {
            messages.clear(); byConversation.clear(); deleted.clear()
            calls = emptyList(); contacts = emptyList(); contactNames = emptyMap()
            // Each setter schedules its own save. The lock is re-entrant, so calling them while
            // holding it is allowed.
            historySynced = false; owner = null; filters = Filters()
        }
        changed()
    }

    // ── Persistence (gzip-compressed JSON) ───────────────────────────────

    private fun changed() { save(); onChange() }

    /**
     * Coalesces writes: a new write is scheduled only when none is waiting (one that has begun may
     * have taken its snapshot already), so a burst of changes within 1.5 s produces one write. A
     * failed write is swallowed and waits for the next change.
     */
    @Synchronized private fun save() {
        val task = pending
        if (task == null || task.isDone || task.getDelay(TimeUnit.MILLISECONDS) <= 0)
            pending = saver.schedule(Runnable { runCatching { write() } }, 1500, TimeUnit.MILLISECONDS)
    }

    /** Writes now, on the saver's thread, so it never writes the temp file beside a scheduled write. */
    fun flush() { runCatching { saver.submit(Runnable { write() }).get() } }

    private fun write() {
        val root = synchronized(this) {
            JSONObject()
                .put("synced", historySynced)
                .put("owner", owner ?: JSONObject.NULL)
                .put("filters", filters.toJson())
                .put("messages", JSONArray(messages.values.map { it.toJson() }))
                .put("deleted", JSONArray(deleted))
                .put("calls", JSONArray(calls.map { c -> JSONObject().put("number", c.number)
                    .put("name", c.name ?: JSONObject.NULL).put("time", c.time)
                    .put("duration", c.duration).put("type", c.type)
                    .apply { c.sim?.let { put("sim", it) } } }))
                .put("contacts", JSONArray(contacts.map { c -> JSONObject().put("name", c.name)
                    .put("id", c.id ?: JSONObject.NULL)
                    .put("numbers", JSONArray(c.numbers.map { (n, l) -> JSONObject().put("number", n).put("label", l) })) }))
        }
        val tmp = File(file.parentFile, file.name + ".tmp")
        GZIPOutputStream(tmp.outputStream()).bufferedWriter().use { it.write(root.toString()) }
        synchronized(this) {
            // renameTo can fail when the target already exists, so the old file is deleted and the
            // rename retried. The lock keeps load from reading mid-swap.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }

    private fun load() {
        val root = runCatching {
            GZIPInputStream(file.inputStream()).bufferedReader().use { JSONObject(it.readText()) }
        }.getOrNull() ?: return
        synchronized(this) {
            historySynced = root.optBoolean("synced")
            // A stored JSON null comes back from optString as the text "null", so both it and ""
            // mean no owner.
            owner = root.optString("owner").takeIf { it.isNotEmpty() && it != "null" }
            root.optJSONObject("filters")?.let { filters = Filters.from(it) }
            root.optJSONArray("messages")?.let { arr ->
                for (i in 0 until arr.length()) TextMessage.from(arr.getJSONObject(i))?.let(::put)
            }
            root.optJSONArray("deleted")?.let { arr -> for (i in 0 until arr.length()) deleted.add(arr.getString(i)) }
            calls = parseCalls(root.optJSONArray("calls"))
            // The property setters above each call save() while loading. Cancelling drops that
            // write, since the data was just read from the file.
            pending?.cancel(false)
        }
        replaceContacts(parseContacts(root.optJSONArray("contacts")))
    }

    companion object {
        fun parseCalls(arr: JSONArray?): List<CallEntry> {
            arr ?: return emptyList()
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                CallEntry(o.optString("number"), o.optString("name").takeIf { it.isNotEmpty() && it != "null" },
                    o.optLong("time"), o.optInt("duration"), o.optString("type"),
                    o.takeIf { it.has("sim") }?.optInt("sim"))
            }
        }
        fun parseContacts(arr: JSONArray?): List<Contact> {
            arr ?: return emptyList()
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val nums = o.optJSONArray("numbers") ?: JSONArray()
                Contact(o.optString("name"),
                    (0 until nums.length()).map { j -> nums.getJSONObject(j).let { it.optString("number") to it.optString("label") } },
                    o.optString("id").takeIf { it.isNotEmpty() && it != "null" })
            }
        }
    }
}
