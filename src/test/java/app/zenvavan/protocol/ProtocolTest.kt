package app.zenvavan.protocol

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProtocolTest {
    private val loopback = InetAddress.getLoopbackAddress()

    @Test fun `the handshake refuses a computer with another key`() {
        ServerSocket(0, 1, loopback).use { server ->
            val phone = thread {
                runCatching {
                    server.accept().use { s ->
                        val r = FrameReader(s.getInputStream())
                        Secure.serverHandshake((r.read() as Frame.Json).message, r, FrameWriter(s.getOutputStream()), Secure.bytes(32))
                    }
                }
            }
            val error = Socket(loopback, server.localPort).use { s ->
                runCatching {
                    Secure.clientHandshake(FrameReader(s.getInputStream()), FrameWriter(s.getOutputStream()),
                        Secure.pairingKeyBytes(Secure.newPairingKey())!!, "main", JSONObject())
                }.exceptionOrNull()?.message
            }
            phone.join(5000)
            assertEquals("this phone doesn't hold the pairing key", error)
        }
    }

    @Test fun `sealed frames out of order or in the clear are refused`() {
        val session = SecureSession(Secure.bytes(32), "main", Secure.nonce(), Secure.nonce())
        val (send, _) = session.clientCiphers()
        val (_, receive) = session.serverCiphers()
        val first = send.seal("one".toByteArray())
        val second = send.seal("two".toByteArray())
        assertThrows(Exception::class.java) { receive.open(second) }

        val out = java.io.ByteArrayOutputStream()
        FrameWriter(out).send("plain")
        val reader = FrameReader(out.toByteArray().inputStream()).apply { cipher = SecureSession(Secure.bytes(32), "main", Secure.nonce(), Secure.nonce()).serverCiphers().second }
        assertThrows(IOException::class.java) { reader.read() }
        assertEquals("one", String(session.serverCiphers().second.open(first)))
    }

    @Test fun `a pair link sent with a wrong secret gets nothing, and a short secret is no offer`() {
        var received: ComputerPairing.Received? = null
        ServerSocket(0, 50, loopback).use { server ->
            val computer = thread { received = runCatching { ComputerPairing.receive(server, ComputerPairing.newSecret()) }.getOrNull() }
            val wrong = ComputerPairing.Offer(Secure.bytes(32), listOf(loopback.hostAddress), server.localPort, "Desk PC")
            assertFalse(ComputerPairing.send(wrong, "zenvavan://pair?k=x", "Phone"))
            server.close()
            computer.join(5000)
        }
        assertNull(received)
        assertNull(ComputerPairing.parse("zenvavan://link?s=short&h=a&p=1"))
    }

    @Test fun `reaction texts parse back to their emoji and quote, and sentences do not`() {
        for (emoji in Reactions.EMOJIS) {
            assertEquals(ParsedReaction(emoji, false, "hi there"), Reactions.parse(Reactions.body(emoji, " hi there ")))
            assertEquals(ParsedReaction(emoji, true, "hi"), Reactions.parse(Reactions.body(emoji, "hi", removed = true)))
        }
        assertNull(Reactions.parse("Reacted to “the news” calmly"))
        assertTrue(Reactions.matches("Hello wor…", "Hello world"))
        assertFalse(Reactions.matches("…", "Hello"))
    }
}
