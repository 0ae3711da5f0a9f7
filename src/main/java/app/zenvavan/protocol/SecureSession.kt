package app.zenvavan.protocol

import java.security.MessageDigest

class SecureSession(
    secret: ByteArray,
    private val role: String,
    private val clientNonce: ByteArray,
    private val serverNonce: ByteArray,
) {
    companion object {
        const val SERVER = "server"
        const val CLIENT = "client"
    }

    // Both nonces salt the HKDF so each session derives its own keys
    private val salt = clientNonce + serverNonce
    /**
     * Distinct labels keep the proof key apart from both traffic keys; peers must match labels and
     * nonce order.
     */
    private val authKey = Secure.hkdf(secret, salt, "auth")
    private val clientToServer = Secure.hkdf(secret, salt, "c2s")
    private val serverToClient = Secure.hkdf(secret, salt, "s2c")

    // HMAC over "side:role:" followed by both nonces
    fun proof(side: String): ByteArray =
        Secure.hmac(authKey, "$side:$role:".toByteArray() + clientNonce + serverNonce)

    // Constant-time comparison against the expected proof
    fun verify(side: String, proof: ByteArray?): Boolean =
        proof != null && MessageDigest.isEqual(proof(side), proof)

    // Pairs are (outgoing, incoming) ciphers for each side
    fun serverCiphers(): Pair<FrameCipher, FrameCipher> =
        FrameCipher(serverToClient) to FrameCipher(clientToServer)

    /**
     * Mirror of serverCiphers: the client sends with the c2s key the server reads with, so
     * swapping this pair breaks decryption both ways.
     */
    fun clientCiphers(): Pair<FrameCipher, FrameCipher> =
        FrameCipher(clientToServer) to FrameCipher(serverToClient)
}
