package app.zenvavan.protocol

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONObject

/**
 * Hands a `zenvavan://pair` link between the phone and a computer. The
 * computer's offer travels as a `zenvavan://link` QR code, and every
 * connection starts with a [Secure] handshake using the offer's secret.
 */
object ComputerPairing {

    /** The role sent in the handshake hello. */
    const val ROLE = "link"

    private const val CONNECT_MS = 2_500
    private const val REPLY_MS = 5_000

    /** A fresh 256-bit secret for a pairing offer. */
    fun newSecret(): ByteArray = Secure.bytes(32)

    /**
     * The QR code text for a pairing offer.
     *
     * `s` — base64url of the secret,
     * `h` — the IP addresses, comma-separated,
     * `p` — the port,
     * `n` — the name.
     */
    fun uri(secret: ByteArray, hosts: List<String>, port: Int, name: String): String =
        "zenvavan://link?" +
            "s=${Base64.getUrlEncoder().withoutPadding().encodeToString(secret)}" +
            "&h=${hosts.joinToString(",")}" +
            "&p=$port" +
            "&n=${URLEncoder.encode(name, "UTF-8")}"

    /** What a scanned `zenvavan://link` QR code offers. */
    class Offer(
        val secret: ByteArray,
        val hosts: List<String>,
        val port: Int,
        val name: String,
    )

    /** Reads a `zenvavan://link` QR code into an [Offer], or null if it isn't one. */
    fun parse(text: String): Offer? {
        val raw = text.trim()
        if (!raw.startsWith("zenvavan://link?")) return null

        val fields = raw.substringAfter('?').split('&')
            .mapNotNull { pair ->
                val key = pair.substringBefore('=', missingDelimiterValue = "")
                if (key.isEmpty()) null
                else key to (runCatching {
                    // A value that fails to decode becomes empty instead of rejecting the code.
                    URLDecoder.decode(pair.substringAfter('='), "UTF-8")
                }.getOrNull() ?: "")
            }.toMap()

        /**
         * The secret must decode to exactly 32 bytes. Bad base64 or any other length rejects the
         * whole code.
         */
        val secret = runCatching { Base64.getUrlDecoder().decode(fields["s"].orEmpty()) }
            .getOrNull()?.takeIf { it.size == 32 } ?: return null
        /**
         * At most 8 hosts are tried, so connecting alone can wait up to 8 × 2.5 s = 20 s before
         * each reply wait of up to 5 s.
         */
        val hosts = fields["h"].orEmpty().split(',')
            .map { it.trim() }.filter { it.isNotEmpty() }.take(8)
        val port = fields["p"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        if (hosts.isEmpty()) return null

        return Offer(secret, hosts, port, fields["n"].orEmpty().take(60))
    }

    /**
     * Sends [pairLink] to the hosts of [offer] in turn, until one replies
     * that it paired.
     *
     * `prepare` runs on every socket before it connects; its failures are
     * ignored.
     *
     * @param offer from the scanned QR code
     * @param pairLink a `zenvavan://pair` link
     * @param phoneName the name sent along with the link
     */
    fun send(
        offer: Offer,
        pairLink: String,
        phoneName: String,
        prepare: (Socket) -> Unit = {},
    ): Boolean {
        for (host in offer.hosts) {
            val socket = Socket()
            try {
                // This runs before connect, so socket options set here apply to the connection
                // attempt.
                runCatching { prepare(socket) }
                socket.connect(InetSocketAddress(host, offer.port), CONNECT_MS)
                socket.tcpNoDelay = true
                // This limit applies to each read, including every handshake step.
                socket.soTimeout = REPLY_MS

                val reader = FrameReader(socket.getInputStream())
                val writer = FrameWriter(socket.getOutputStream())
                Secure.clientHandshake(
                    reader, writer, offer.secret, ROLE,
                    JSONObject().put("name", phoneName),
                )
                writer.send(
                    "pair", "link" to pairLink, "name" to phoneName,
                )
                // A missing or non-JSON reply skips to the next host. The finally block still
                // closes this socket first.
                val reply = (reader.read() as? Frame.Json)?.message ?: continue
                // Any other reply type also moves on to the next host.
                if (reply.optString("t") == "paired") return true
            } catch (error: Exception) {
                // try the next host
            } finally {
                runCatching { socket.close() }
            }
        }
        return false
    }

    /** A received `zenvavan://pair` link and the sender's name. */
    class Received(val link: String, val phoneName: String)

    /**
     * Connects to [host] and waits for a `zenvavan://pair` link.
     *
     * @return null when no valid link arrives or the connection fails
     */
    fun fetch(host: String, port: Int, secret: ByteArray, computerName: String): Received? {
        val socket = Socket()
        return try {
            socket.connect(InetSocketAddress(host, port), CONNECT_MS)
            socket.tcpNoDelay = true
            socket.soTimeout = REPLY_MS

            val reader = FrameReader(socket.getInputStream())
            val writer = FrameWriter(socket.getOutputStream())
            Secure.clientHandshake(
                reader, writer, secret, ROLE, JSONObject().put("name", computerName),
            )
            val offer = (reader.read() as? Frame.Json)?.message
            val link = offer?.optString("link").orEmpty()
            // Both the message type and the link prefix must match, or nothing is returned.
            if (offer?.optString("t") != "pair" || !link.startsWith("zenvavan://pair?")) {
                null
            } else {
                Received(link, offer.optString("name").take(60))
            }
        } catch (error: Exception) {
            null
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Accepts connections on [server] until one sends a `zenvavan://pair` link.
     *
     * @return the received `zenvavan://pair` link
     * @throws IOException when [server] closes
     */
    fun receive(server: ServerSocket, secret: ByteArray): Received {
        while (true) {
            val client = server.accept()
            try {
                client.tcpNoDelay = true
                client.soTimeout = REPLY_MS

                val reader = FrameReader(client.getInputStream())
                val writer = FrameWriter(client.getOutputStream())
                val hello = (reader.read() as? Frame.Json)?.message ?: continue
                if (hello.optString("t") != "hello" || hello.optString("role") != ROLE) continue
                // Any non-null result from the server handshake drops this client before a pairing
                // message is read.
                if (Secure.serverHandshake(hello, reader, writer, secret) != null) continue

                val offer = (reader.read() as? Frame.Json)?.message ?: continue
                val link = offer.optString("link")
                if (offer.optString("t") != "pair") continue
                if (!link.startsWith("zenvavan://pair?")) continue

                writer.send("paired")
                // When the pair message has no name, the name from the hello is used, capped at 60
                // characters like the offer name.
                val name = offer.optString("name").ifEmpty { hello.optString("name") }
                return Received(link, name.take(60))
            } catch (error: Exception) {
                // a failed connection; wait for the next one
            } finally {
                // Each client is closed even when its link is returned.
                runCatching { client.close() }
            }
            // Checked only after a failed connection. Once the server is closed, accept would
            // throw anyway.
            if (server.isClosed) throw IOException("closed")
        }
    }
}
