package app.zenvavan.windows

import java.io.File
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * Received files are kept on this PC for a while.
 *
 * Entries are grouped per file under a key made of path, size and time, so
 * a changed file at the same path is never mistaken for the cached one.
 * Anything untouched for [KEEP_MS] is deleted by a background sweep.
 */
object FileCache {

    const val KEEP_MS = 6 * 60 * 60 * 1000L // 6 hours

    private val dir = File(Settings.dir, "cache")

    fun folderFor(file: PhoneFile): File {
        val raw = "${file.path}|${file.size}|${file.time}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // The first 10 bytes of the SHA-256 digest give a 20-character hex folder name, so the
        // same path, size and time always map to the same folder.
        val key = digest.take(10).joinToString("") { "%02x".format(it) }
        return File(dir, key)
    }

    /**
     * The cached copy of this exact version of the file, or null. Partial
     * downloads and copies with the wrong size are ignored.
     */
    fun cached(file: PhoneFile): File? {
        val kept = folderFor(file)
        if (!kept.isDirectory || !fresh(kept)) return null
        return kept.listFiles()?.firstOrNull {
            it.isFile && !it.name.endsWith(".zenvavan-part") && it.length() == file.size
        }
    }

    /**
     * The folder's last-modified time decides freshness, and cached() only reads, so a lookup does
     * not extend an entry's life.
     */
    private fun fresh(folder: File) = System.currentTimeMillis() - folder.lastModified() < KEEP_MS

    /** Deletes everything untouched for [KEEP_MS]. */
    fun sweep() {
        dir.listFiles()?.forEach { folder ->
            if (!fresh(folder)) remove(folder)
        }
    }

    /** Deletes the whole cache. */
    fun clear() {
        dir.listFiles()?.forEach { remove(it) }
    }

    private fun remove(folder: File) {
        // File.delete only removes empty directories, so the files inside go first.
        folder.listFiles()?.forEach { runCatching { it.delete() } }
        runCatching { folder.delete() }
    }

    fun start() {
        thread(name = "file-cache", isDaemon = true) {
            while (true) {
                runCatching { sweep() }
                // Failures are swallowed so the sweep keeps running every 10 minutes, and as a
                // daemon thread it won't keep the process alive.
                runCatching { Thread.sleep(10 * 60_000) }
            }
        }
    }
}
