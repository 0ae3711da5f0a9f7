package app.zenvavan.windows.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import app.zenvavan.windows.PhoneFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/**
 * Lazy, bounded, concurrency-limited thumbnail loading: at most four decodes run at once, and
 * decoded bitmaps are kept in a small LRU cache.
 */
internal object Thumbs {
    private val gate = Semaphore(4)

    /** Access-ordered store that drops the least recently used entry beyond 300 thumbnails. */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean = size > 300
    }

    /**
     * Locked even for reads: an access-ordered map reorders its entries on get.
     */
    fun cached(path: String): ImageBitmap? = synchronized(cache) { cache[path] }

    suspend fun load(path: String): ImageBitmap? {
        // Cache hits return before taking a permit, so they never wait behind running decodes.
        cached(path)?.let { return it }
        return gate.withPermit {
            withContext(Dispatchers.IO) {
                val bytes = PhoneFiles.thumbnail(path) ?: return@withContext null
                // A failed decode gives null and is not cached, so a later call retries.
                runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
                    ?.also { synchronized(cache) { cache[path] = it } }
            }
        }
    }
}
