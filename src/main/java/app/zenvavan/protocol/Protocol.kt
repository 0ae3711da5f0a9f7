package app.zenvavan.protocol

/** Wire constants. Frames carry a length|type header in the clear, then
 *  one of these payloads: JSON text, little-endian PCM16, or a raw blob.
 *  Once a cipher is set every payload is sealed inside TYPE_SEALED
 *  frames (see FrameCipher). */
object Protocol {
    const val VERSION = 2

    const val PORT = 47100
    const val SERVICE_TYPE = "_zenvavan._tcp"

    const val TYPE_JSON = 1
    const val TYPE_AUDIO = 2
    const val TYPE_DATA = 3
    const val TYPE_SEALED = 4  // payload holds FrameCipher(inner type byte + inner payload)

    /** Plaintext frame ceiling. Sealed frames may run up to
     *  [MAX_SEALED_FRAME]: a full plaintext frame plus the GCM tag and
     *  the outer type byte. */
    const val MAX_FRAME = 64 * 1024
    /**
     * 65536 + 16 + 1 = 65553 bytes.
     */
    const val MAX_SEALED_FRAME = MAX_FRAME + FrameCipher.TAG_BYTES + 1

    /** IDs sent per frame. */
    const val IDS_PER_FRAME = 2_000

    const val SAMPLE_RATE = 16_000
    /** 20 ms frame: 320 samples, 640 payload bytes. */
    const val FRAME_SAMPLES = 320
    /**
     * Two bytes per PCM16 sample: 320 × 2 = 640.
     */
    const val FRAME_BYTES = FRAME_SAMPLES * 2
}
