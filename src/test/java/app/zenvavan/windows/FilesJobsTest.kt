package app.zenvavan.windows

import app.zenvavan.windows.StandIn.dir
import app.zenvavan.windows.StandIn.phone
import app.zenvavan.windows.ui.Crumb
import app.zenvavan.windows.ui.FilesState
import app.zenvavan.windows.ui.StorageRoot
import app.zenvavan.windows.ui.fetchFirstPage
import app.zenvavan.windows.ui.fetchNextPage
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The Files jobs through PhoneFiles and FilesState, with the phone stand-in as the phone. */
class FilesJobsTest {
    companion object {
        @JvmStatic @BeforeAll fun paired() { phone }
    }

    private val downloads = File("target/test-downloads").apply { deleteRecursively(); mkdirs() }

    @Test fun `a folder lists in pages and a category by type`() = runBlocking {
        val first = fetchFirstPage(null, Crumb("/Many", "Many"), FilesState)
        assertEquals(100, first.items.size)
        assertTrue(first.more)
        val next = fetchNextPage(null, Crumb("/Many", "Many"), FilesState, 100)
        assertEquals(30, next.items.size)
        assertFalse(next.more)
        assertEquals(130, (first.items + next.items).map { it.path }.toSet().size)

        assertEquals(listOf("red.png"), fetchFirstPage("images", StorageRoot, FilesState).items.map { it.name })
        assertTrue(fetchFirstPage(null, StorageRoot, FilesState).items.any { it.isFolder && it.name == "Pictures" })
        assertNotNull(PhoneFiles.thumbnail("/Pictures/red.png"))
    }

    @Test fun `a download lands with the same bytes, and an upload lands on the phone`() {
        val notes = runBlocking { fetchFirstPage(null, Crumb("/Documents", "Documents"), FilesState) }.items.single()
        FilesState.download(notes, downloads)
        val item = FilesState.transfers.first()
        await("downloaded") { item.finished }
        assertArrayEquals(File(dir, "storage/Documents/notes.txt").readBytes(), item.transfer!!.file!!.readBytes())

        val local = File(downloads, "from-computer.txt").apply { writeText("sent from the computer") }
        FilesState.upload(listOf(local))
        val upload = FilesState.transfers.first()
        assertTrue(upload.isUpload)
        await("uploaded") { upload.finished }
        assertEquals("done", upload.transfer!!.result)
        assertEquals("sent from the computer", File(dir, "storage/Download/from-computer.txt").readText())

        FilesState.clearFinished()
        assertTrue(FilesState.transfers.isEmpty())
    }

    @Test fun `a cancelled download leaves no part file, and a phone error is its result`() {
        val big = File(dir, "storage/big.bin")
        RandomAccessFile(big, "rw").use { it.setLength(400L shl 20) }
        val file = PhoneFile("/big.bin", "big.bin", "/", big.length(), big.lastModified(), "application/octet-stream", "other")
        val transfer = PhoneFiles.download(file, downloads)
        await("started") { transfer.done > 0 }
        transfer.cancel()
        assertEquals("cancelled", transfer.result)
        await("part file removed") { downloads.listFiles()!!.none { it.name.endsWith(".zenvavan-part") } }
        big.delete()

        val missing = PhoneFiles.download(file.copy(path = "/gone.bin", name = "gone.bin"), downloads)
        await("refused") { missing.finished }
        assertEquals("That file is no longer on the phone", missing.result)
        assertFalse(File(downloads, "gone.bin").exists())
    }
}
