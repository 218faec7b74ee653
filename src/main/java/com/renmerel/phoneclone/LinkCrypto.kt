package com.renmerel.phoneclone

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Link protocol v1 primitives: hex, HMAC, HKDF, and the pairing room envelope
 * (AES-CBC, then an HMAC that also binds the room id).
 */
object LinkCrypto {
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /** Throws on odd length or a non-hex character. */
    fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0) { "odd hex length" }
        return ByteArray(s.length / 2) { i ->
            val hi = Character.digit(s[2 * i], 16)
            val lo = Character.digit(s[2 * i + 1], 16)
            require(hi >= 0 && lo >= 0) { "not hex" }
            (hi * 16 + lo).toByte()
        }
    }

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /** A 32-byte key for a label, derived as LinkCrypto2.hkdf derives its keys. */
    fun hkdf(secret: ByteArray, info: String): ByteArray = LinkCrypto2.hkdf(secret, LinkCrypto2.label(info))

    fun sha256Hex(s: String): String = hex(LinkCrypto2.sha256(s.toByteArray(Charsets.UTF_8)))

    /** A room's encryption and MAC keys. */
    class Keys(k: ByteArray) {
        val enc = hkdf(k, "phone-clone room v1 enc")
        val mac = hkdf(k, "phone-clone room v1 mac")
    }

    class Opened(val counter: Long, val payload: String)

    // version, direction, counter, IV
    private const val HEAD = 1 + 1 + 8 + 16

    /** header || AES-CBC(text) || HMAC(room id || header || ciphertext) */
    fun seal(keys: Keys, dir: Int, roomId: ByteArray, counter: Long, text: String): ByteArray {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val head = ByteBuffer.allocate(HEAD).put(1).put(dir.toByte()).putLong(counter).put(iv).array()
        val cbc = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cbc.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys.enc, "AES"), IvParameterSpec(iv))
        val body = head + cbc.doFinal(text.toByteArray(Charsets.UTF_8))
        return body + hmac(keys.mac, roomId + body)
    }

    /** Null for a wrong direction, room or tag, or a counter at or below [after]. */
    fun open(keys: Keys, b: ByteArray, dir: Int, roomId: ByteArray, after: Long): Opened? {
        if (b.size < HEAD + 16 + 32 || b[0] != 1.toByte() || b[1] != dir.toByte()) return null
        val body = b.copyOfRange(0, b.size - 32)
        if (!MessageDigest.isEqual(hmac(keys.mac, roomId + body), b.copyOfRange(b.size - 32, b.size))) return null
        val counter = ByteBuffer.wrap(b, 2, 8).long
        if (counter <= after) return null
        return runCatching {
            val cbc = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cbc.init(Cipher.DECRYPT_MODE, SecretKeySpec(keys.enc, "AES"), IvParameterSpec(b.copyOfRange(10, HEAD)))
            Opened(counter, String(cbc.doFinal(body, HEAD, body.size - HEAD), Charsets.UTF_8))
        }.getOrNull()
    }
}
