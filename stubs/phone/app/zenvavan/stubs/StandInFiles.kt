package app.zenvavan.stubs

import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone stand-in's "files" connection (what PhoneFiles sends and reads): [storage] is the phone's
 * storage, "/" its root; [settings] gives the "files" part of phone.json (access, upload).
 */
internal class StandInFiles(private val storage: File, private val settings: () -> JSONObject) {

    private val root = storage.canonicalFile
    private var upload: Triple<JSONObject, File, OutputStream>? = null

    fun serve(r: FrameReader, w: FrameWriter) {
        val s = settings()
        w.send("hello", "access" to s.optBoolean("access", true), "upload" to s.optBoolean("upload", true))
        try {
            while (true) when (val f = r.read()) {
                is Frame.Json -> request(f.message, w)
                is Frame.Data -> upload?.third?.write(f.bytes)
                is Frame.Audio -> {}
            }
        } finally {
            upload?.let { runCatching { it.third.close() }; it.second.delete() }
        }
    }

    private fun request(m: JSONObject, w: FrameWriter) {
        val t = m.optString("t")
        if (t == "ping") return w.send("pong")
        val rid = m.optString("rid")
        fun error(code: String, msg: String) = w.send("error", "rid" to rid, "code" to code, "msg" to msg)
        val s = settings()
        if (!s.optBoolean("access", true)) return error("access", "Allow Zenvavan to see the phone's files first")
        when (t) {
            "files_list" -> {
                val all = list(m)
                val offset = m.optInt("offset").coerceAtLeast(0)
                val limit = m.optInt("limit", 100).coerceAtLeast(1)
                w.send("files", "rid" to rid, "items" to JSONArray(all.drop(offset).take(limit).map(::item)),
                    "more" to (offset + limit < all.size))
            }
            "file_thumb" -> w.send("file_thumb", "rid" to rid, "data" to thumb(m.optString("path"), m.optInt("size", 256)))
            "file_get" -> {
                val file = resolve(m.optString("path"))?.takeIf { it.isFile }
                    ?: return error("missing", "That file is no longer on the phone")
                w.send("file_start", "rid" to rid, "size" to file.length())
                val buf = ByteArray(60_000)
                file.inputStream().use { input ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        if (n > 0) w.sendData(buf, n)
                    }
                }
                w.send("file_end", "rid" to rid)
                println("sent ${pathOf(file)} (${file.length()} bytes)")
            }
            "file_put" -> {
                if (!s.optBoolean("upload", true)) return error("upload", "Allow Zenvavan to save files on the phone first")
                val tmp = File.createTempFile("upload", ".part", storage.parentFile)
                upload = Triple(m, tmp, tmp.outputStream().buffered())
                w.send("file_ready", "rid" to rid)
            }
            "file_done" -> {
                val (put, tmp, out) = upload ?: return error("upload", "No file was being sent")
                upload = null
                out.close()
                val dest = free(File(storage, "Download").apply { mkdirs() },
                    put.optString("name").substringAfterLast('/').substringAfterLast('\\').ifEmpty { "file" })
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
                println("received ${pathOf(dest)} (${dest.length()} bytes)")
                w.send("file_saved", "rid" to rid, "path" to pathOf(dest))
            }
            else -> error("unknown", "Unknown request $t")
        }
    }

    /** The listing a files_list asks for, sorted; paging is left to the caller. */
    private fun list(m: JSONObject): List<File> {
        val category = m.optString("category")
        val visible = { f: File -> !f.name.startsWith(".") }
        val found: List<File> = if (category.isNotEmpty()) {
            val under = if (category == "downloads") File(storage, "Download") else storage
            val kind = mapOf("images" to "image", "videos" to "video", "audio" to "audio", "documents" to "document")[category]
            under.walkTopDown().onEnter { it == under || visible(it) }
                .filter { it.isFile && visible(it) && (kind == null || kind(it) == kind) }
                .filter { category in listOf("recent", "downloads") || kind != null }.toList()
        } else {
            resolve(m.optString("folder"))?.listFiles()?.filter(visible) ?: emptyList()
        }
        val query = m.optString("query").trim().lowercase()
        val by = when (m.optString("sort")) {
            "name" -> compareBy<File> { it.name.lowercase() }
            "size" -> compareByDescending { it.length() }
            else -> compareByDescending { it.lastModified() }
        }
        return found.filter { query.isEmpty() || it.name.lowercase().contains(query) }
            .sortedWith(compareBy<File> { !it.isDirectory }.then(by))
    }

    private fun item(f: File) = JSONObject().put("path", pathOf(f)).put("name", f.name).put("dir", pathOf(f.parentFile))
        .put("size", if (f.isDirectory) 0 else f.length()).put("time", f.lastModified()).put("kind", kind(f))
        .put("mime", if (f.isDirectory) "" else URLConnection.guessContentTypeFromName(f.name)
            ?: runCatching { Files.probeContentType(f.toPath()) }.getOrNull() ?: "application/octet-stream")

    /** A PNG of the image scaled down to [size], smaller still if it would not fit one frame; "" for others. */
    private fun thumb(path: String, size: Int): String {
        val file = resolve(path)?.takeIf { it.isFile && kind(it) == "image" } ?: return ""
        val image = runCatching { ImageIO.read(file) }.getOrNull() ?: return ""
        var side = size.coerceAtLeast(16)
        while (true) {
            val scale = minOf(1.0, side.toDouble() / maxOf(image.width, image.height))
            val small = BufferedImage(maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()),
                BufferedImage.TYPE_INT_ARGB)
            small.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                drawImage(image, 0, 0, small.width, small.height, null)
                dispose()
            }
            val png = ByteArrayOutputStream().also { ImageIO.write(small, "png", it) }.toByteArray()
            val data = Base64.getEncoder().encodeToString(png)
            if (data.length < 60_000 || side <= 32) return data
            side = side * 3 / 4
        }
    }

    private fun kind(f: File): String = if (f.isDirectory) "folder" else KINDS[f.extension.lowercase()] ?: "other"

    /** A storage path ("/" or "/Download/a.jpg") as a file inside the storage, or null. */
    private fun resolve(path: String): File? {
        val f = File(root, path.trim().trimStart('/')).canonicalFile
        return f.takeIf { it == root || it.path.startsWith(root.path + File.separator) }
    }

    private fun pathOf(f: File): String = "/" + f.canonicalFile.relativeTo(root).invariantSeparatorsPath

    private fun free(folder: File, name: String): File {
        var candidate = File(folder, name)
        var i = 2
        val dot = name.lastIndexOf('.')
        while (candidate.exists()) {
            candidate = File(folder, if (dot > 0) "${name.substring(0, dot)} ($i)${name.substring(dot)}" else "$name ($i)")
            i++
        }
        return candidate
    }

    private companion object {
        val KINDS = mapOf(
            "image" to "jpg jpeg png gif webp bmp heic heif",
            "video" to "mp4 mkv webm 3gp mov avi",
            "audio" to "mp3 m4a aac ogg opus wav flac amr",
            "document" to "pdf doc docx xls xlsx ppt pptx odt ods odp txt rtf csv md epub",
        ).flatMap { (kind, exts) -> exts.split(' ').map { it to kind } }.toMap()
    }
}
