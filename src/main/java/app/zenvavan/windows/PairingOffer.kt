package app.zenvavan.windows

import app.zenvavan.protocol.ComputerPairing
import app.zenvavan.protocol.Protocol
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.image.BufferedImage
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The computer's side of making a pair. It waits for the phone to connect
 * (using the details carried in the QR code) and at the same time searches
 * the local subnets for a phone listening on the pairing port, accepting
 * whichever succeeds first.
 */
class PairingOffer(private val onPaired: (ComputerPairing.Received) -> Unit) {

    private val secret = ComputerPairing.newSecret()
    /**
     * Port 0 lets the system pick a free port, and that port is what the URI carries to the phone.
     */
    private val server = ServerSocket(0)

    /** This computer's local IPv4 addresses, as offered to the phone. */
    val hosts: List<String> = localAddresses().mapNotNull { it.hostAddress }

    val uri: String =
        ComputerPairing.uri(secret, hosts, server.localPort, computerName())

    @Volatile
    private var open = true
    private val done = AtomicBoolean()

    init {
        // The phone connecting to us.
        thread(isDaemon = true, name = "pairing-offer") {
            // A failed receive yields null and ends this thread without pairing.
            val received = runCatching { ComputerPairing.receive(server, secret) }.getOrNull()
            received?.let(::paired)
        }
        // And us connecting to the phone, by walking the local subnets.
        thread(isDaemon = true, name = "pairing-search") {
            while (open) {
                for (host in phonesNearby()) {
                    if (!open) break
                    ComputerPairing.fetch(host, Protocol.PORT, secret, computerName())
                        ?.let { paired(it) }
                }
                // Pause between sweeps; an interrupt is swallowed and the loop checks open again.
                runCatching { Thread.sleep(1500) }
            }
        }
    }

    /** The pairing URI as a QR image, dark on light. */
    fun qr(size: Int = 560): BufferedImage {
        val matrix = QRCodeWriter().encode(
            uri, BarcodeFormat.QR_CODE, size, size,
            mapOf(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
        )
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until size) for (x in 0 until size) {
            // A set module is dark.
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        return image
    }

    private fun paired(received: ComputerPairing.Received) {
        // Both threads can succeed; only the first caller closes and reports, so onPaired runs at
        // most once.
        if (!done.compareAndSet(false, true)) return
        close()
        onPaired(received)
    }

    /** Which of this network's addresses answer on the pairing port. */
    private fun phonesNearby(): List<String> {
        val candidates = localAddresses().flatMap { mine ->
            val address = mine.address
            // Bytes are signed, so each is masked with 0xFF: byte -64 becomes 192. Every address
            // is treated as a /24.
            val subnet = "${address[0].toInt() and 0xFF}.${address[1].toInt() and 0xFF}." +
                "${address[2].toInt() and 0xFF}."
            val self = address[3].toInt() and 0xFF
            (1..254).filter { it != self }.map { subnet + it }
        }.distinct()

        val found = Collections.synchronizedList(mutableListOf<String>())
        val pool = Executors.newFixedThreadPool(64) { task ->
            Thread(task, "pairing-scan").apply { isDaemon = true }
        }
        candidates.forEach { host ->
            pool.execute {
                // Queued connects are skipped once pairing has closed.
                if (!open) return@execute
                runCatching {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, Protocol.PORT), 400)
                        found += host
                    }
                }
            }
        }
        pool.shutdown()
        // 253 hosts per subnet at 400 ms each, 64 at a time, takes about 1.6 s at worst; hosts
        // still unanswered after 8 s are left out.
        pool.awaitTermination(8, TimeUnit.SECONDS)
        return found.toList()
    }

    fun close() {
        open = false
        runCatching { server.close() }
    }
}
