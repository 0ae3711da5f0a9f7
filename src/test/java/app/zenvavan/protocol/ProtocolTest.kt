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

    /** A server that completes the handshake with [key] and answers one ping; returns the client's error, if any. */
    private fun handshake(serverKey: ByteArray, clientKey: ByteArray): String? {
        ServerSocket(0, 1, loopback).use { server ->
            val phone = thread {
                runCatching {
                    server.accept().use { s ->
                        val r = FrameReader(s.getInputStream()); val w = FrameWriter(s.getOutputStream())
                        val hello = (r.read() as Frame.Json).message
                        if (Secure.serverHandshake(hello, r, w, serverKey) == null && (r.read() as Frame.Json).type == "ping") w.send("pong")
                    }
                }
            }
            val error = Socket(loopback, server.localPort).use { s ->
                val r = FrameReader(s.getInputStream()); val w = FrameWriter(s.getOutputStream())
                runCatching {
                    Secure.clientHandshake(r, w, clientKey, "main", JSONObject())
                    w.send("ping")
                    assertEquals("pong", (r.read() as Frame.Json).type)
                    assertTrue(w.cipher != null && r.cipher != null)
                }.exceptionOrNull()?.message
            }
            phone.join(5000)
            return error
        }
    }

    @Test fun `the handshake seals both ways with one key and refuses another`() {
        val key = Secure.pairingKeyBytes(Secure.newPairingKey())!!
        assertNull(handshake(key, key))
        assertEquals("this phone doesn't hold the pairing key", handshake(Secure.bytes(32), key))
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

    @Test fun `a pair link sent to an offer is received, and a wrong secret gets nothing`() {
        ServerSocket(0, 50, loopback).use { server ->
            val secret = ComputerPairing.newSecret()
            val text = ComputerPairing.uri(secret, listOf(loopback.hostAddress), server.localPort, "Desk PC")
            var received: ComputerPairing.Received? = null
            val computer = thread { received = runCatching { ComputerPairing.receive(server, secret) }.getOrNull() }

            val wrong = ComputerPairing.Offer(Secure.bytes(32), listOf(loopback.hostAddress), server.localPort, "Desk PC")
            assertFalse(ComputerPairing.send(wrong, "zenvavan://pair?k=x", "Phone"))
            val offer = ComputerPairing.parse(text)!!
            assertEquals("Desk PC", offer.name)
            assertTrue(ComputerPairing.send(offer, "zenvavan://pair?k=abc&h=h&p=1", "My phone"))
            computer.join(5000)
            assertEquals("zenvavan://pair?k=abc&h=h&p=1", received?.link)
            assertEquals("My phone", received?.phoneName)
        }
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
