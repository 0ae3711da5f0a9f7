/*
 * Captures microphone audio and plays received audio for a call, and also synthesizes ringing,
 * keypad and chime tones, all through javax.sound.sampled. start creates a Session that runs two
 * daemon threads. One reads fixed-size microphone frames, turns them into shorts and passes them
 * to the send callback. The other takes frames that play puts on a bounded queue and writes them
 * to the speaker. Devices are picked by matching Settings names against mixer names, with the
 * default line as fallback. Tones are built as 44.1 kHz PCM and played on their own lines, and
 * ringing loops until stopRinging.
 */
package app.zenvavan.windows

import app.zenvavan.protocol.Protocol
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import kotlin.math.sin

internal object Audio {

    /**
     * Call audio is 16-bit signed mono little-endian at the protocol's sample rate, and both call
     * directions use this format.
     */
    private val CALL = AudioFormat(Protocol.SAMPLE_RATE.toFloat(), 16, 1, true, false)
    private const val TONE_RATE = 44_100
    private val TONE = AudioFormat(TONE_RATE.toFloat(), 16, 1, true, false)

    @Volatile private var session: Session? = null

    @Volatile var muted = false

    /**
     * Holds a user-facing message when a device fails to open; start clears it.
     */
    @Volatile var problem: String? = null
        private set


    fun microphones(): List<String> = mixers(DataLine.Info(TargetDataLine::class.java, CALL))


    fun speakers(): List<String> = mixers(DataLine.Info(SourceDataLine::class.java, CALL))

    /**
     * A mixer whose query throws counts as unsupported, names starting with "Primary Sound" are
     * dropped, and duplicate names appear once.
     */
    private fun mixers(info: DataLine.Info): List<String> =
        AudioSystem.getMixerInfo()
            .filter { runCatching { AudioSystem.getMixer(it).isLineSupported(info) }.getOrDefault(false) }
            .map { it.name }
            .filterNot { it.startsWith("Primary Sound") }
            .distinct()

    /**
     * A null name gives null, and so does a name that matches no mixer; otherwise the first mixer
     * with that exact name is used.
     */
    private fun mixer(name: String?): Mixer? =
        name?.let { wanted -> AudioSystem.getMixerInfo().firstOrNull { it.name == wanted } }
            ?.let { AudioSystem.getMixer(it) }

    // Uses the speaker chosen in Settings, falling back to the system default line.
    private fun openSpeaker(format: AudioFormat, bufferBytes: Int): SourceDataLine {
        val info = DataLine.Info(SourceDataLine::class.java, format)
        // If no device is configured, or it is missing or fails, the default line is used instead;
        // that call may throw to the caller.
        val line = runCatching { mixer(Settings.speaker)?.getLine(info) as? SourceDataLine }
            .getOrNull() ?: AudioSystem.getLine(info) as SourceDataLine
        line.open(format, bufferBytes)
        line.start()
        return line
    }

    private fun openMicrophone(): TargetDataLine {
        val info = DataLine.Info(TargetDataLine::class.java, CALL)
        val line = runCatching { mixer(Settings.microphone)?.getLine(info) as? TargetDataLine }.getOrNull()
            ?: AudioSystem.getLine(info) as TargetDataLine
        line.open(CALL, 3_200)
        line.start()
        return line
    }

    val running: Boolean get() = session != null

    /**
     * A second call while a session exists does nothing; otherwise muted and problem are reset
     * before the threads start.
     */
    @Synchronized
    fun start(send: (ShortArray) -> Boolean) {
        if (session != null) return
        muted = false
        problem = null
        val s = Session(send)
        s.start()
        session = s
    }

    @Synchronized
    fun stop() {
        // Only clears the session's flag: the mic thread exits after its current read, and the
        // speaker thread within one 200 ms poll.
        session?.stop()
        session = null
    }

    fun play(pcm: ShortArray) {
        session?.play(pcm)
    }

    private class Session(private val send: (ShortArray) -> Boolean) {
        @Volatile private var on = true
        private val incoming = ArrayBlockingQueue<ShortArray>(10)

        fun start() {
            thread(isDaemon = true, name = "call-mic") {
                val line = try {
                    openMicrophone()
                } catch (e: Exception) {
                    // The thread still runs and sends silence, so the far end keeps receiving
                    // frames.
                    problem = "The microphone couldn't be opened. Check Windows' microphone privacy setting and the device chosen in Settings."
                    null
                }
                val bytes = ByteArray(Protocol.FRAME_BYTES)
                val pcm = ShortArray(Protocol.FRAME_SAMPLES)
                val silence = ShortArray(Protocol.FRAME_SAMPLES)
                try {
                    var next = System.nanoTime()
                    while (on) {
                        if (line != null) {
                            var got = 0
                            // read can return fewer bytes than asked, so it loops until the frame
                            // is full; negative counts are treated as zero.
                            while (got < bytes.size && on) got += line.read(bytes, got, bytes.size - got).coerceAtLeast(0)
                            for (i in pcm.indices)
                                // Rebuilds each little-endian sample: the low byte is masked to
                                // stay unsigned and the high byte carries the sign, e.g. 0x34,
                                // 0x12 gives 0x1234.
                                pcm[i] = ((bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
                        } else {
                            // Without a microphone, keep sending silence every 20 ms.
                            next += 20_000_000L
                            // Waits against an absolute deadline so oversleeping on one frame
                            // shortens the next wait instead of drifting.
                            val wait = (next - System.nanoTime()) / 1_000_000
                            if (wait > 0) Thread.sleep(wait)
                        }
                        // Muted or mic-less calls send the zero-filled array; send returning false
                        // ends the mic loop.
                        if (!send(if (!muted && line != null) pcm else silence)) break
                    }
                } catch (_: Exception) {
                } finally {
                    runCatching { line?.stop(); line?.close() }
                }
            }
            thread(isDaemon = true, name = "call-speaker") {
                val line = try {
                    openSpeaker(CALL, 3_840)
                } catch (e: Exception) {
                    problem = "The speaker couldn't be opened. Check the device chosen in Settings."
                    // Only the speaker thread ends; the mic keeps sending.
                    return@thread
                }
                val bytes = ByteArray(Protocol.FRAME_BYTES)
                try {
                    while (on) {
                        // The timeout lets the loop recheck on, so stop is noticed without new
                        // audio.
                        val pcm = incoming.poll(200, TimeUnit.MILLISECONDS) ?: continue
                        // Longer frames are cut to FRAME_SAMPLES; shorter ones write just their
                        // own bytes.
                        val count = minOf(pcm.size, Protocol.FRAME_SAMPLES)
                        for (i in 0 until count) {
                            bytes[2 * i] = pcm[i].toByte()
                            bytes[2 * i + 1] = (pcm[i].toInt() shr 8).toByte()
                        }
                        line.write(bytes, 0, count * 2)
                    }
                } catch (_: Exception) {
                } finally {
                    runCatching { line.stop(); line.close() }
                }
            }
        }

        // When the queue is full, the oldest frames are dropped.
        fun play(pcm: ShortArray) {
            // Keeps at most 10 frames queued, so playback lag stays bounded when the speaker falls
            // behind.
            while (!incoming.offer(pcm)) incoming.poll()
        }

        fun stop() { on = false }
    }


    /**
     * A fresh object per ring, compared by identity, so a ring thread stops once stopRinging
     * clears it or a later ring replaces it.
     */
    @Volatile private var ringing: Any? = null

    private fun tone(ms: Int, hz: DoubleArray, volume: Double = 0.25): ByteArray {
        // For 380 ms this gives 16,758 samples; fade is 441 samples.
        val samples = TONE_RATE * ms / 1000
        val out = ByteArray(samples * 2)
        val fade = TONE_RATE / 100
        for (i in 0 until samples) {
            var v = 0.0
            for (f in hz) v += sin(2 * Math.PI * f * i / TONE_RATE)
            // Dividing by the number of frequencies keeps the mix within ±1 before volume; the
            // guard avoids dividing by zero for an empty array.
            v = v / hz.size.coerceAtLeast(1) * volume
            val edge = minOf(i, samples - 1 - i)
            // Ramps linearly over the first and last fade samples to avoid clicks.
            if (edge < fade) v *= edge.toDouble() / fade
            val s = (v * Short.MAX_VALUE).toInt()
            out[2 * i] = s.toByte()
            out[2 * i + 1] = (s shr 8).toByte()
        }
        return out
    }

    private fun silence(ms: Int) = ByteArray(TONE_RATE * ms / 1000 * 2)

    @Synchronized
    fun ring() {
        if (ringing != null) return
        val token = Any()
        ringing = token
        thread(isDaemon = true, name = "ring") {
            val pattern = listOf(
                tone(380, doubleArrayOf(784.0, 988.0)), silence(120),
                tone(380, doubleArrayOf(784.0, 988.0)), silence(120),
                tone(520, doubleArrayOf(880.0, 1175.0)), silence(1_900),
            )
            val line = runCatching { openSpeaker(TONE, 17_640) }.getOrNull() ?: return@thread
            try {
                while (ringing == token) {
                    for (part in pattern) {
                        var at = 0
                        while (at < part.size && ringing == token) {
                            // Writes 4,410-byte chunks so a stop is seen between chunks.
                            val n = minOf(TONE_RATE / 10, part.size - at)
                            line.write(part, at, n)
                            at += n
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // flush discards queued audio so the ring cuts off at once.
                runCatching { line.stop(); line.flush(); line.close() }
            }
        }
    }

    fun stopRinging() {
        ringing = null
    }

    private val DTMF = mapOf(
        '1' to (697.0 to 1209.0), '2' to (697.0 to 1336.0), '3' to (697.0 to 1477.0), 'A' to (697.0 to 1633.0),
        '4' to (770.0 to 1209.0), '5' to (770.0 to 1336.0), '6' to (770.0 to 1477.0), 'B' to (770.0 to 1633.0),
        '7' to (852.0 to 1209.0), '8' to (852.0 to 1336.0), '9' to (852.0 to 1477.0), 'C' to (852.0 to 1633.0),
        '*' to (941.0 to 1209.0), '0' to (941.0 to 1336.0), '#' to (941.0 to 1477.0), 'D' to (941.0 to 1633.0),
    )

    fun keyTone(key: Char) {
        // Lowercase a to d work too; keys outside the table play nothing.
        val (low, high) = DTMF[key.uppercaseChar()] ?: return
        play(tone(110, doubleArrayOf(low, high), volume = 0.12))
    }

    fun chime() {
        // Concatenates a 90 ms note and a 140 ms note into one buffer.
        play(tone(90, doubleArrayOf(1047.0), volume = 0.15) + tone(140, doubleArrayOf(1319.0), volume = 0.15))
    }

    /**
     * Each sound opens its own line on its own thread, so sounds can overlap; drain lets it finish
     * before closing, and errors are ignored.
     */
    private fun play(sound: ByteArray) {
        thread(isDaemon = true, name = "tone") {
            runCatching {
                val line = openSpeaker(TONE, 22_050)
                line.write(sound, 0, sound.size)
                line.drain()
                line.stop()
                line.close()
            }
        }
    }
}
