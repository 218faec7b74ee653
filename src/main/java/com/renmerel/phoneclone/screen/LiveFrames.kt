/*
 * Seals and opens live-relay frames with AES-GCM, using one key per direction derived from the
 * session key through LinkCrypto.hkdf. seal raises the outgoing counter, writes it into an 11-byte
 * header and a 12-byte nonce, and authenticates the header plus session id as AAD. open parses the
 * same header, drops frames in its own direction, frames with non-increasing counters and frames
 * whose tag fails, then advances the incoming counter. Both counters change only inside
 * @Synchronized methods, and wipe zeroes the derived keys.
 */
package com.renmerel.phoneclone.screen

import com.renmerel.phoneclone.LinkCrypto
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Per-frame AES-GCM sealing for the live relay socket, with one key per
 * direction derived from the shared session key.
 */
class LiveFrames(sk: ByteArray, private val sid: ByteArray, private val owner: Boolean) {
    private val kOwner = LinkCrypto.hkdf(sk, "phone-clone live v1 owner->helper")
    private val kHelper = LinkCrypto.hkdf(sk, "phone-clone live v1 helper->owner")
    /**
     * Direction byte that seal writes; open rejects frames carrying this value, so a side never
     * accepts its own frames sent back to it.
     */
    private val myDir: Byte = if (owner) 0x01 else 0x02
    private var outCounter = 0L
    private var inCounter = 0L

    init { require(sk.size == 32 && sid.size == 16) }

    /** Returns header||ciphertext. kind must be in 1..4. */
    @Synchronized
    fun seal(kind: Int, plain: ByteArray): ByteArray {
        require(kind in 1..4)
        // Counting starts at 1, so the receiver's inCounter of 0 accepts the first frame.
        outCounter++
        val header = header(kind.toByte(), myDir, outCounter)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE, SecretKeySpec(if (owner) kOwner else kHelper, "AES"),
            GCMParameterSpec(128, nonce(outCounter))
        )
        cipher.updateAAD(header + sid)
        return header + cipher.doFinal(plain)
    }

    class Frame(val kind: Int, val counter: Long, val plain: ByteArray)

    /** null = drop silently (malformed/stale/replay). */
    @Synchronized
    fun open(b: ByteArray): Frame? {
        /**
         * 27 bytes is the 11-byte header plus the 16-byte GCM tag; byte 0 must match the version
         * that header writes.
         */
        if (b.size < 27 || b[0] != 1.toByte()) return null
        val kind = b[1].toInt()
        val dir = b[2]
        if (kind !in 1..4 || dir == myDir || (dir != 0x01.toByte() && dir != 0x02.toByte()))
            return null
        var counter = 0L
        /**
         * Reads bytes 3..10 big-endian, so eight bytes ending in 01 give 1.
         */
        for (i in 3..10) counter = (counter shl 8) or (b[i].toLong() and 0xFF)
        /**
         * Only strictly higher counters pass, so gaps from lost frames are allowed but repeated or
         * reordered frames are dropped.
         */
        if (counter <= inCounter) return null
        val plain = runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE, SecretKeySpec(if (owner) kHelper else kOwner, "AES"),
                GCMParameterSpec(128, nonce(counter))
            )
            cipher.updateAAD(b.copyOfRange(0, 11) + sid)
            cipher.doFinal(b, 11, b.size - 11)
        }.getOrNull() ?: return null
        /**
         * Advanced only after the tag verifies, so a forged frame with a high counter cannot move
         * the window.
         */
        inCounter = counter
        return Frame(kind, counter, plain)
    }

    private fun header(kind: Byte, dir: Byte, counter: Long): ByteArray =
        ByteArray(11).also {
            it[0] = 1; it[1] = kind; it[2] = dir
            for (i in 0..7) it[3 + i] = (counter ushr (56 - 8 * i)).toByte()
        }

    private fun nonce(counter: Long): ByteArray =
        ByteArray(12).also { for (i in 0..7) it[4 + i] = (counter ushr (56 - 8 * i)).toByte() }

    fun wipe() { kOwner.fill(0); kHelper.fill(0) }
}
