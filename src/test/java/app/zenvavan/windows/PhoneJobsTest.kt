package app.zenvavan.windows

import app.zenvavan.windows.StandIn.ANN
import app.zenvavan.windows.StandIn.BOB
import app.zenvavan.windows.StandIn.AD
import app.zenvavan.windows.StandIn.alerts
import app.zenvavan.windows.StandIn.phone
import app.zenvavan.windows.StandIn.sent
import app.zenvavan.windows.ui.MsgLists
import app.zenvavan.windows.ui.MsgReactions
import app.zenvavan.windows.ui.Selection
import app.zenvavan.windows.ui.isHere
import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** The jobs that run through Phone, with the phone stand-in as the phone. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PhoneJobsTest {
    companion object {
        @JvmStatic @BeforeAll fun paired() { phone }
    }

    private val annKey = PhoneKey.of(ANN)
    private val bobKey = PhoneKey.of(BOB)

    @BeforeEach fun clear() {
        alerts.clear()
        Phone.viewing = null
        Phone.windowActive = false
        Phone.notice = null
    }

    @Test @Order(1) fun `pairing saves the phone and the history syncs`() {
        assertEquals("Test phone", Settings.peer)
        assertTrue(Settings.hosts.isNotEmpty())
        assertFalse(Settings.dir.resolve("settings.json").readText().contains(Settings.pairingKey!!))
        // A link that isn't a pair link, or whose key isn't 32 bytes, leaves the pairing as it is.
        val key = Settings.pairingKey
        assertFalse(Settings.pair(phone.pairLink.replace("://pair?", "://link?")))
        assertFalse(Settings.pair("zenvavan://pair?k=c2hvcnQ&h=phone&p=1"))
        assertEquals(key, Settings.pairingKey)
        assertEquals(setOf(annKey, bobKey, PhoneKey.of(AD)), Phone.store.conversations().map { it.key }.toSet())
        assertEquals(2, Phone.store.calls().size)
        assertEquals("Ann", Phone.store.nameFor("09125550101"))
        assertNull(Phone.progress)
        // The store is saved and read back.
        Phone.store.flush()
        assertEquals(Phone.store.messages(annKey).map { it.id }, Store().messages(annKey).map { it.id })
    }

    @Test @Order(2) fun `a sent text reaches the phone and turns from sending to sent`() {
        Phone.sendText(BOB, "On my way")
        await("the echo") { Phone.store.messages(bobKey).any { it.body == "On my way" && it.status == "sent" && !it.id.startsWith("ref:") } }
        assertEquals(1, Phone.store.messages(bobKey).count { it.body == "On my way" })
        assertEquals(BOB, sent("sms_send").last().getString("to"))
    }

    @Test @Order(3) fun `an incoming text alerts, with its contact's name, unless it is on screen`() {
        phone.event("sms $ANN Are you coming?")
        await("the alert") { alerts.isNotEmpty() }
        val alert = alerts.single() as Alert.Text
        assertEquals("Ann", alert.title)
        assertEquals("Are you coming?", alert.body)
        assertEquals(1, Phone.store.conversations().first { it.key == annKey }.unread)

        Phone.viewing = annKey
        Phone.windowActive = true
        phone.event("sms $ANN Hello?")
        await("marked read on the phone") { sent("sms_read").isNotEmpty() }
        assertEquals(1, alerts.size)
        assertEquals(0, Phone.store.conversations().first { it.key == annKey }.unread)
    }

    @Test @Order(4) fun `reactions fold onto their target, from each side, and can be taken back`() {
        phone.event("sms $ANN Loved “Sure”")
        val target = Phone.store.messages(annKey).first { it.body == "Sure" }
        await("the phone's reaction") { MsgReactions.of(Phone.store.messages(annKey)).badges[target.id] == listOf(MsgReactions.Badge("❤️", false)) }
        assertTrue(alerts.isEmpty())

        Phone.react(target, "👍", removed = false)
        await("my reaction") { MsgReactions.of(Phone.store.messages(annKey)).mine(target.id, "👍") }
        await("sent as a reaction text") { sent("sms_send").lastOrNull()?.getString("body") == "Liked “Sure”" }
        Phone.react(target, "👍", removed = true)
        await("taken back") { !MsgReactions.of(Phone.store.messages(annKey)).mine(target.id, "👍") }
        await("echoed") { Phone.store.messages(annKey).none { it.id.startsWith("ref:") } }
        val messages = Phone.store.messages(annKey)
        val reactions = MsgReactions.of(messages)
        assertTrue(messages.filter { it.reaction != null }.all { it.id in reactions.hidden })
        assertTrue(reactions.badges[target.id].orEmpty().none { it.mine })
    }

    @Test @Order(5) fun `deleted texts and conversations leave the store and the phone`() {
        val lunch = Phone.store.messages(annKey).first { it.body == "Lunch tomorrow?" }
        Phone.deleteTexts(listOf(lunch.id))
        assertNull(Phone.store.message(lunch.id))
        await("deleted on the phone") { phone.data().getJSONArray("texts").none { (it as org.json.JSONObject).getString("id") == lunch.id } }
        await("the notice") { Phone.notice != null }

        Phone.deleteConversation(bobKey)
        assertTrue(Phone.store.messages(bobKey).isEmpty())
        await("conversation deleted on the phone") { phone.data().getJSONArray("texts").none { PhoneKey.of((it as org.json.JSONObject).getString("address")) == bobKey } }
    }

    @Test @Order(6) fun `pin, block and spam move conversations between the lists`() {
        fun inbox() = MsgLists.build(Phone.filters).inbox.map { it.conversation.key }
        fun held() = MsgLists.build(Phone.filters).held.map { it.conversation.key }
        phone.event("sms $BOB Back again")
        await("Bob's text") { bobKey in inbox() }
        assertEquals(listOf(PhoneKey.of(AD)), held())

        Phone.pin(BOB, true)
        await("pinned") { Phone.filters.pinned.isNotEmpty() }
        assertEquals(bobKey, inbox().first())
        assertTrue(MsgLists.build(Phone.filters).inbox.first().pinned)

        Phone.block("0912 555 0102", true)
        await("blocked") { bobKey in held() }
        assertEquals(listOf("0912 555 0102"), phone.data().getJSONObject("filters").getJSONArray("blocked").map { it.toString() })
        Phone.block(BOB, false)
        await("unblocked") { bobKey in inbox() }

        Phone.setFilters(spam = false)
        await("spam shown") { PhoneKey.of(AD) in inbox() }
        Phone.setFilters(spam = true)
        await("spam held") { PhoneKey.of(AD) in held() }
    }

    @Test @Order(7) fun `a dialed call goes active with audio both ways, takes hold, tones and hang up`() {
        Phone.dial("  ")
        assertNull(Phone.call)
        Phone.dial(BOB)
        await("dialing on the phone") { Phone.call?.id != null }
        assertTrue(isHere(Phone.call!!))
        phone.event("answered")
        await("active") { Phone.call?.state == "active" && Phone.callStarted > 0 }
        await("call audio reaching the phone") { phone.audioFrames() > 10 }
        Phone.hold(true)
        Phone.dtmf('5')
        await("hold and the tone") { sent("hold").isNotEmpty() && sent("dtmf").lastOrNull()?.getString("digits") == "5" }
        await("held") { Phone.call?.held == true }
        Phone.hangUp()
        await("ended") { Phone.call == null }
        await("logged") { Phone.store.calls().size == 3 }
    }

    @Test @Order(8) fun `an incoming call rings here, is answered, and a second call can be swapped and ended`() {
        phone.event("ring $ANN")
        await("ringing") { Phone.call?.state == "ringing" }
        assertTrue(isHere(Phone.call!!))
        assertTrue(alerts.single() is Alert.IncomingCall)
        Phone.answer()
        await("answered") { Phone.call?.state == "active" && Phone.call?.bridged == true }

        phone.event("ring2 $BOB")
        await("second call") { Phone.secondCall?.state == "ringing" }
        Phone.answerSecond()
        await("first held") { Phone.call?.held == true && Phone.secondCall?.state == "active" }
        Phone.swap()
        await("swapped") { Phone.call?.held == false && Phone.secondCall?.held == true }
        Phone.endSecond()
        await("second ended") { Phone.secondCall == null }
        Phone.hangUp()
        await("ended") { Phone.call == null }
    }

    @Test @Order(9) fun `a ring nobody answers is a missed call, and incoming calls off shows none`() {
        phone.event("ring +989125550177")
        await("ringing") { Phone.call?.state == "ringing" }
        phone.event("end")
        await("missed alert, call gone") { alerts.any { it is Alert.MissedCall } && Phone.call == null }

        alerts.clear()
        Phone.allowIncomingCalls(false)
        try {
            // A device update after the event comes on the same link, so the event has been handled when it shows.
            phone.event("ring +989125550177")
            phone.event("battery 79")
            await("the battery after the ring") { Phone.device?.battery == 79 }
            assertNull(Phone.call)
            phone.event("end")
            phone.event("battery 78")
            await("the battery after the end") { Phone.device?.battery == 78 }
            assertTrue(alerts.isEmpty())
        } finally {
            Phone.allowIncomingCalls(true)
        }
    }

    @Test @Order(15) fun `a call answered on the phone shows as elsewhere, and hangs up from here`() {
        phone.event("ring $BOB")
        await("ringing") { Phone.call?.state == "ringing" }
        phone.event("pickup")
        await("on the phone") { Phone.call?.state == "active" }
        assertFalse(isHere(Phone.call!!))
        Phone.hangUp()
        await("ended") { Phone.call == null }
        val log = phone.data().getJSONArray("calls")
        assertEquals(BOB to "in", log.getJSONObject(log.length() - 1).let { it.getString("number") to it.getString("type") })
    }

    @Test @Order(10) fun `text alerts off and hidden content change the alerts`() {
        Settings.hideTexts = true
        try {
            phone.event("sms $ANN secret plans")
            await("the alert") { alerts.isNotEmpty() }
            val alert = alerts.single() as Alert.Text
            assertEquals("Zenvavan" to "New message", alert.title to alert.body)
        } finally {
            Settings.hideTexts = false
        }
        alerts.clear()
        Settings.textAlerts = false
        try {
            phone.event("sms $ANN quiet please")
            await("stored") { Phone.store.messages(annKey).any { it.body == "quiet please" } }
            Thread.sleep(300)
            assertTrue(alerts.isEmpty())
        } finally {
            Settings.textAlerts = true
        }
    }

    @Test @Order(14) fun `a low battery alerts once, until it rises above 25 percent or charges`() {
        // 20 alerts; 23 doesn't re-arm, so 19 is quiet; 26 re-arms, 19 alerts; charging re-arms, 19 alerts.
        for (level in listOf("20", "23", "19", "26", "19", "19 charging", "19", "80")) phone.event("battery $level")
        // The last update shows after every alert before it was raised.
        await("the last update") { Phone.device?.battery == 80 }
        assertEquals(List(3) { "Phone battery low" }, alerts.map { (it as Alert.Info).title })
    }

    @Test @Order(11) fun `a contact saved on the phone shows after its answer, and offline it is refused`() {
        Phone.saveContact(null, "Cleo", listOf("+98 912 555 0104" to "home"))
        await("saved") { Phone.store.contactFor("09125550104")?.name == "Cleo" }
        assertEquals(Phone.store.contactFor("09125550104"), Selection(null, "0912-555-0104").contact(Phone.store.contacts()))
        assertEquals("Bob", Selection("2", "").contact(Phone.store.contacts())?.name)
        assertEquals("Bob", Selection(null, "", "Bob").contact(Phone.store.contacts())?.name)
        assertNull(Selection("99", "", "Bob").contact(Phone.store.contacts()))

        Phone.connect(false)
        await("off") { !Phone.connected }
        val before = sent("contact_set").size
        Phone.saveContact(null, "Dan", listOf("+98 912 555 0105" to "mobile"))
        assertEquals("Not connected to the phone", Phone.notice)
        // Offline, a sent text fails, and what the phone got meanwhile comes on reconnecting.
        Phone.sendText(ANN, "offline text")
        assertEquals("failed", Phone.store.messages(annKey).last().status)
        phone.event("sms $BOB while you were away")
        Phone.connect(true)
        await("caught up") { Phone.store.messages(bobKey).any { it.body == "while you were away" } }
        assertEquals(before, sent("contact_set").size)
    }

    @Test @Order(12) fun `find my phone reaches the phone and shows its state`() {
        Phone.findPhone(true)
        await("finding") { Phone.findingPhone }
        Phone.findPhone(false)
        await("stopped") { !Phone.findingPhone }
    }

    @Test @Order(13) fun `a licence refusal stays through retries, and a new key erases the old pairing's store`() {
        phone.event("error license This computer isn't covered")
        await("licence refusal") { Phone.refusal == "license" }
        assertEquals("This computer isn't covered", Phone.refusalText)
        Phone.retry()
        await("refused again") { Phone.refusal == "license" && !Phone.connected }
        PhoneFiles.reset()
        assertEquals("license", assertThrows(PhoneFiles.FilesException::class.java) { PhoneFiles.list() }.code)
        // Only a person editing phone.json lifts it.
        phone.stop()
        val data = File(StandIn.dir, "phone.json")
        data.writeText(JSONObject(data.readText()).apply { remove("refused") }.toString())
        phone.start()
        Phone.retry()
        await("reconnected") { Phone.connected && Phone.refusal == null }

        phone.event("rekey")
        await("wrong key") { Phone.refusal == "wrong_key" }
        assertTrue(Phone.pair(phone.pairLink))
        await("synced again", 30_000) { Phone.connected && Phone.store.historySynced }
        // The failed placeholder of the old pairing is gone with its store.
        assertTrue(Phone.store.messages(annKey).none { it.body == "offline text" })
    }
}
