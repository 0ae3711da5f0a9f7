package app.zenvavan.windows

import app.zenvavan.stubs.PhoneStandIn
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.fail

/**
 * The phone stand-in as the tests' phone, paired the way the pair screen pairs (a PairingOffer that
 * the phone answers), with the data below. Runs once per test JVM, inside a network namespace.
 */
object StandIn {
    const val ANN = "+989125550101"
    const val BOB = "+989125550102"
    const val AD = "+989125550199"
    val alerts = CopyOnWriteArrayList<Alert>()
    val dir = File("target/standin")

    val phone: PhoneStandIn by lazy {
        // Settings reads $APPDATA/Zenvavan on first use: start every run from an empty one.
        File(System.getenv("APPDATA")).deleteRecursively()
        Settings.dir.mkdirs()
        File(System.getProperty("user.home")).mkdirs()
        dir.deleteRecursively()
        File(dir, "storage/Pictures").mkdirs()
        File(dir, "storage/Documents").mkdirs()
        File(dir, "storage/Many").mkdirs()
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", File(dir, "storage/Pictures/red.png"))
        File(dir, "storage/Documents/notes.txt").writeText("the phone's notes\n".repeat(100))
        for (i in 1..130) File(dir, "storage/Many/file$i.txt").writeText("file $i")
        File(dir, "phone.json").writeText(data().toString(1))
        val phone = PhoneStandIn(dir).apply { start() }

        val offer = PairingOffer { Phone.pair(it.link, it.phoneName) }
        phone.event("pair ${offer.uri}")
        await("paired through the offer") { Phone.paired }
        Phone.onAlert = { alerts += it }
        Phone.start()
        await("history synced", 30_000) { Phone.connected && Phone.store.historySynced && Phone.store.contacts().isNotEmpty() }
        phone
    }

    private fun data(): JSONObject {
        val now = System.currentTimeMillis()
        fun text(id: Int, address: String, body: String, minutesAgo: Int, incoming: Boolean = true) = JSONObject()
            .put("id", "$id").put("address", address).put("body", body).put("time", now - minutesAgo * 60_000L)
            .put("box", if (incoming) "in" else "out").put("read", !incoming).put("sim", 0)
        return JSONObject()
            .put("name", "Test phone")
            .put("sims", JSONArray(listOf(JSONObject().put("slot", 0).put("carrier", "One"), JSONObject().put("slot", 1).put("carrier", "Two"))))
            .put("device", JSONObject().put("battery", 80).put("charging", false).put("signal", 3))
            .put("filters", JSONObject().put("blocked", JSONArray()).put("spam", true).put("hidden", false).put("pinned", JSONArray()))
            .put("files", JSONObject().put("access", true).put("upload", true))
            .put("texts", JSONArray(listOf(
                text(1, ANN, "Lunch tomorrow?", 300), text(2, ANN, "Sure", 290, incoming = false),
                text(3, BOB, "See you at 5", 200), text(4, AD, "Big sale today! لغو11", 100))))
            .put("calls", JSONArray(listOf(
                JSONObject().put("number", ANN).put("time", now - 3_600_000).put("duration", 42).put("type", "in").put("sim", 0),
                JSONObject().put("number", BOB).put("time", now - 7_200_000).put("duration", 0).put("type", "missed"))))
            .put("contacts", JSONArray(listOf(
                JSONObject().put("id", "1").put("name", "Ann").put("numbers", JSONArray(listOf(JSONObject().put("number", ANN).put("label", "mobile")))),
                JSONObject().put("id", "2").put("name", "Bob").put("numbers", JSONArray(listOf(JSONObject().put("number", BOB).put("label", "work")))))))
    }

    /** The messages the computer sent the phone of [type], newest last. */
    fun sent(type: String) = phone.received().filter { it.optString("t") == type }
}

fun await(what: String, ms: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting: $what")
        Thread.sleep(20)
    }
}
