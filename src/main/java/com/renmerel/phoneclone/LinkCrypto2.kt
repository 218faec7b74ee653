/*
 * Builds and opens signed, encrypted envelopes for the v2 link, and derives the pairing values
 * both devices must agree on. seal derives a fresh ECDH secret with the peer's prekey and expands
 * it into separate encryption and MAC keys bound to every id in the header. It then AES-CBC
 * encrypts the payload, appends the MAC over header and body, and optionally a raw 64-byte ECDSA
 * signature over everything before it. open reverses this in a fixed order: size and header
 * fields, sender lookup, signature, prekey, MAC, replay counter, then decryption. The pairing
 * helpers derive a room id and key from a shared secret, plus a six-word phrase both sides can
 * compare.
 */
package com.renmerel.phoneclone

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Link protocol v2 primitives. Every envelope is sealed to the peer's prekey
 * with an ephemeral P-256 ECDH key, encrypted with AES-CBC, authenticated with
 * an HMAC and signed with the sender's identity key.
 */
object LinkCrypto2 {
    const val VERSION = 2.toByte()
    /**
     * Direction byte; open rejects any envelope whose direction differs from the one the caller
     * expects.
     */
    const val DOWN = 2.toByte()
    const val UP = 1.toByte()
    const val JSON = 0.toByte()
    const val BLOB = 1.toByte()
    /**
     * 262144 bytes; seal refuses to produce more, and open rejects more before parsing.
     */
    const val MAX_ENVELOPE = 256 * 1024
    /**
     * 127 bytes: version, direction and format, 16-byte link id, two 8-byte device ids, 8-byte
     * counter, 4-byte prekey id, 64-byte ephemeral key and 16-byte IV.
     */
    const val HEAD = 3 + 16 + 8 + 8 + 8 + 4 + 64 + 16

    private val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val N = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)

    /**
     * Curve parameters are taken from a throwaway secp256r1 key pair, created once on first use.
     */
    val params: ECParameterSpec by lazy {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        (kpg.generateKeyPair().public as ECPublicKey).params
    }

    // --- bytes and hashing ---

    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (p in parts) md.update(p)
        return md.digest()
    }

    fun label(s: String) = s.toByteArray(Charsets.US_ASCII)

    /**
     * Writes the low width bytes of v, most significant first; be(258, 4) gives 00 00 01 02.
     */
    fun be(v: Long, width: Int): ByteArray {
        val out = ByteArray(width)
        for (i in 0 until width) out[i] = (v ushr (8 * (width - 1 - i))).toByte()
        return out
    }

    /**
     * BigInteger.toByteArray may add a leading sign byte (33 bytes when the top bit is set) or be
     * shorter; this trims or left-pads to exactly 32.
     */
    private fun fixed32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    // --- curve points (raw encoding is X || Y) ---

    fun xy(pub: ECPublicKey): ByteArray = fixed32(pub.w.affineX) + fixed32(pub.w.affineY)

    fun pubFromXy(xy: ByteArray): ECPublicKey {
        require(xy.size == 64) { "a public key is 64 bytes" }
        val x = BigInteger(1, xy.copyOfRange(0, 32))
        val y = BigInteger(1, xy.copyOfRange(32, 64))
        // Checks y² = x³ − 3x + b mod p, so an off-curve point fails here before any key agreement
        // uses it.
        require(x < P && y < P && y * y % P == (x * x * x - 3.toBigInteger() * x + B) % P) { "not a curve point" }
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params)) as ECPublicKey
    }

    fun privFromD(d: ByteArray): PrivateKey = KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, d), params))

    fun newEcdh(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), SecureRandom()) }.generateKeyPair()

    /**
     * The peer point is validated by pubFromXy, which throws on bad input; the raw shared secret
     * is hashed to 32 bytes.
     */
    fun ecdhIkm(priv: PrivateKey, peerXy: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(pubFromXy(peerXy), true)
        return sha256(ka.generateSecret())
    }

    fun hkdf(ikm: ByteArray, info: ByteArray): ByteArray {
        // Extract then a single expand step with counter byte 1, so the output is one HMAC block
        // from LinkCrypto.hmac.
        val prk = LinkCrypto.hmac(ByteArray(32), ikm)
        return LinkCrypto.hmac(prk, info + byteArrayOf(1))
    }

    // --- identity keys and signatures ---

    fun devId(idPub: ByteArray): ByteArray = sha256(idPub).copyOfRange(0, 8)

    /**
     * The bytes a device signs to vouch for a prekey: a label, its device id, the 4-byte prekey id
     * and the 64-byte public key.
     */
    fun prekeySigData(dev: ByteArray, prekeyId: Long, pub: ByteArray): ByteArray =
        label("phone-clone link v2 prekey") + dev + be(prekeyId, 4) + pub

    fun derToRaw(der: ByteArray): ByteArray {
        var p = 2
        if (der.size < 8 || der[0] != 0x30.toByte()) throw IllegalArgumentException("not a signature")
        // Long-form sequence length: the low 7 bits give how many length bytes to skip.
        if (der[1].toInt() and 0x80 != 0) p = 2 + (der[1].toInt() and 0x7f)
        fun int(): BigInteger {
            if (der[p] != 0x02.toByte()) throw IllegalArgumentException("not a signature")
            val len = der[p + 1].toInt() and 0xff
            val v = BigInteger(1, der.copyOfRange(p + 2, p + 2 + len))
            p += 2 + len
            return v
        }
        // Each INTEGER may carry a leading 0x00 (33 bytes); fixed32 removes it so r and s are 32
        // bytes each.
        return fixed32(int()) + fixed32(int())
    }

    fun rawToDer(raw: ByteArray): ByteArray {
        require(raw.size == 64) { "a signature is 64 bytes" }
        fun enc(v: ByteArray): ByteArray {
            // Minimal DER integer: leading zeros dropped, and 0x00 prepended when the top bit is
            // set so the value stays positive; r = 80 … encodes as 02 21 00 80 ….
            var s = v.dropWhile { it == 0.toByte() }.toByteArray()
            if (s.isEmpty()) s = byteArrayOf(0)
            if (s[0].toInt() and 0x80 != 0) s = byteArrayOf(0) + s
            return byteArrayOf(0x02, s.size.toByte()) + s
        }
        val body = enc(raw.copyOfRange(0, 32)) + enc(raw.copyOfRange(32, 64))
        // At most 2 × 35 = 70 body bytes, so a one-byte short-form length suffices.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    /**
     * Each call creates its own Signature instance and converts the DER result to 64-byte r || s.
     */
    fun signWith(priv: PrivateKey): (ByteArray) -> ByteArray = { data ->
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(priv)
        s.update(data)
        derToRaw(s.sign())
    }

    fun verify(pubXy: ByteArray, data: ByteArray, raw: ByteArray): Boolean = try {
        // Range-check r and s before DER encoding.
        if (raw.size != 64) false else {
            val r = BigInteger(1, raw.copyOfRange(0, 32))
            val s = BigInteger(1, raw.copyOfRange(32, 64))
            // r and s must lie in 1..N−1; any exception, including a bad public key, makes the
            // result false.
            if (r.signum() == 0 || s.signum() == 0 || r >= N || s >= N) false else {
                val sig = Signature.getInstance("SHA256withECDSA")
                sig.initVerify(pubFromXy(pubXy))
                sig.update(data)
                sig.verify(rawToDer(raw))
            }
        }
    } catch (e: Throwable) { false }

    // --- envelope ---

    class Header(val direction: Byte, val format: Byte, val linkId: ByteArray, val senderDev: ByteArray, val receiverDev: ByteArray, val counter: Long, val prekeyId: Long, val ephPub: ByteArray, val iv: ByteArray)

    /**
     * With a 127-byte header, one 16-byte cipher block, a 32-byte MAC and a 64-byte signature, the
     * minimum is 239 bytes.
     */
    fun header(b: ByteArray): Header? {
        // Header, one cipher block, the HMAC and the signature at the least.
        if (b.size < HEAD + 16 + 32 + 64 || b[0] != VERSION) return null
        val bb = ByteBuffer.wrap(b)
        return Header(
            b[1], b[2],
            b.copyOfRange(3, 19), b.copyOfRange(19, 27), b.copyOfRange(27, 35),
            bb.getLong(35), bb.getInt(43).toLong() and 0xffffffffL,
            b.copyOfRange(47, 111), b.copyOfRange(111, 127)
        )
    }

    /**
     * Binds both device ids, the prekey id, the ephemeral key and both identity keys, so a change
     * to any of them yields different keys.
     */
    private fun ctx(linkId: ByteArray, sender: ByteArray, receiver: ByteArray, prekeyId: Long, eph: ByteArray, senderId: ByteArray, receiverId: ByteArray) =
        linkId + sender + receiver + be(prekeyId, 4) + eph + senderId + receiverId

    class EnvKeys(val enc: ByteArray, val mac: ByteArray)

    /**
     * The 0x00 separates each label from ctx, and the distinct labels keep the encryption and MAC
     * keys apart.
     */
    fun envKeys(ikm: ByteArray, ctx: ByteArray) = EnvKeys(
        hkdf(ikm, label("phone-clone link v2 enc") + byteArrayOf(0x00) + ctx),
        hkdf(ikm, label("phone-clone link v2 mac") + byteArrayOf(0x00) + ctx)
    )

    /** Seal one envelope. sign supplies the optional ECDSA raw signature. */
    fun seal(
        direction: Byte, format: Byte, linkId: ByteArray, senderDev: ByteArray, receiverDev: ByteArray,
        counter: Long, prekeyId: Long, prekeyPub: ByteArray, senderIdPub: ByteArray, receiverIdPub: ByteArray,
        plain: ByteArray, sign: ((ByteArray) -> ByteArray)?, eph: KeyPair? = null, iv: ByteArray? = null
    ): ByteArray {
        /**
         * When eph or iv is null, a fresh key pair or random 16-byte IV is generated.
         */
        require(linkId.size == 16 && senderDev.size == 8 && receiverDev.size == 8) { "bad ids" }
        require(counter >= 1) { "the counter starts at 1" }
        val kp = eph ?: newEcdh()
        val ephXy = xy(kp.public as ECPublicKey)
        val useIv = iv ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
        val keys = envKeys(
            ecdhIkm(kp.private, prekeyPub),
            ctx(linkId, senderDev, receiverDev, prekeyId, ephXy, senderIdPub, receiverIdPub)
        )
        val cbc = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cbc.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys.enc, "AES"), IvParameterSpec(useIv))
        val body = cbc.doFinal(plain)
        val head = ByteBuffer.allocate(HEAD)
            .put(VERSION).put(direction).put(format).put(linkId).put(senderDev).put(receiverDev)
            .putLong(counter).put(be(prekeyId, 4)).put(ephXy).put(useIv).array()
        val sealed = head + body
        /**
         * The MAC covers header and ciphertext; the signature, when present, also covers the MAC.
         */
        val env = sealed + LinkCrypto.hmac(keys.mac, sealed)
        val out = if (sign != null) env + sign(env) else env
        /**
         * A 16-byte plaintext pads to 32 cipher bytes: 127 + 32 + 32 + 64 = 255 bytes.
         */
        require(out.size <= MAX_ENVELOPE) { "the envelope is larger than 256 KiB" }
        return out
    }

    /**
     * senderDevHex is the hex form of the 8-byte sender id used to look up peers and counters.
     */
    class Opened(val counter: Long, val format: Byte, val plain: ByteArray, val senderDevHex: String) {
        val text: String get() = String(plain, Charsets.UTF_8)
    }

    class Result(val opened: Opened?, val reason: String)

    /**
     * Open one envelope. peers maps hex device ids to a peer identity key.
     * prekey returns a live private key by id; after returns the last accepted
     * counter for the sender -- a counter at or below it is a replay.
     */
    fun open(
        b: ByteArray, direction: Byte, linkId: ByteArray, ownDev: ByteArray, ownIdPub: ByteArray,
        peers: Map<String, ByteArray>, prekey: (Long) -> PrivateKey?, after: (String) -> Long
    ): Result {
        /**
         * An empty reason marks success; any other reason names the first check that failed.
         */
        fun fail(reason: String) = Result(null, reason)
        if (b.size > MAX_ENVELOPE) return fail("size")
        val x = header(b) ?: return fail("version")
        if (x.direction != direction) return fail("direction")
        if (!x.linkId.contentEquals(linkId)) return fail("link")
        if (!x.receiverDev.contentEquals(ownDev)) return fail("receiver")
        val senderHex = LinkCrypto.hex(x.senderDev)
        val idPub = peers[senderHex] ?: return fail("sender")
        /**
         * open always treats the last 64 bytes as the signature and verifies it before touching
         * any prekey.
         */
        if (!verify(idPub, b.copyOfRange(0, b.size - 64), b.copyOfRange(b.size - 64, b.size))) return fail("signature")
        val priv = prekey(x.prekeyId) ?: return fail("prekey-expired")
        val keys = try {
            envKeys(
                ecdhIkm(priv, x.ephPub),
                ctx(x.linkId, x.senderDev, x.receiverDev, x.prekeyId, x.ephPub, idPub, ownIdPub)
            )
        } catch (e: Exception) { return fail("key") }
        /**
         * The MAC sits in the 32 bytes before the signature and is compared in constant time.
         */
        if (!MessageDigest.isEqual(LinkCrypto.hmac(keys.mac, b.copyOfRange(0, b.size - 96)), b.copyOfRange(b.size - 96, b.size - 64))) return fail("seal")
        /**
         * The counter is compared only after signature and MAC pass; updating the stored counter
         * is left to the caller.
         */
        if (x.counter <= after(senderHex)) return fail("replay")
        /**
         * Everything but the header, MAC and signature; CBC needs a positive multiple of 16.
         */
        val bodyLen = b.size - HEAD - 96
        if (bodyLen <= 0 || bodyLen % 16 != 0) return fail("size")
        val plain = try {
            val cbc = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cbc.init(Cipher.DECRYPT_MODE, SecretKeySpec(keys.enc, "AES"), IvParameterSpec(x.iv))
            cbc.doFinal(b, HEAD, bodyLen)
        } catch (e: Exception) { return fail("padding") }
        return Result(Opened(x.counter, x.format, plain, senderHex), "")
    }

    // --- pairing ---

    class Room(val id: ByteArray, val k: ByteArray) {
        /**
         * LinkCrypto.hex and LinkCrypto.Keys are recomputed on each access.
         */
        val idHex get() = LinkCrypto.hex(id)
        val keys get() = LinkCrypto.Keys(k)
    }

    /**
     * The room id is the first 16 bytes of a labelled hash, while the key comes from
     * LinkCrypto.hkdf, so neither reveals the other.
     */
    fun room(secret: ByteArray) = Room(
        sha256(label("phone-clone pair v2 room id"), secret).copyOfRange(0, 16),
        LinkCrypto.hkdf(secret, "phone-clone pair v2 room key")
    )

    /**
     * Both arrays need at least 64 bytes; with 1296 words, each word carries about 10.3 bits.
     */
    fun checkPhrase(a0: ByteArray, b0: ByteArray, words: List<String>): String {
        require(words.size == 1296) { "the word list must have 1296 words" }
        // Byte values 0..255, but Kotlin bytes are signed -- compare as unsigned.
        fun u(x: Byte) = x.toInt() and 0xFF
        // Orders the two inputs by their first differing unsigned byte, so both devices hash them
        // in the same order whichever is a0; equal inputs keep their order.
        var loS = a0; var hiS = b0
        for (i in 0 until 64) {
            val (la, lb) = u(a0[i]) to u(b0[i])
            if (la != lb) {
                if (la > lb) { val t = loS; loS = hiS; hiS = t }
                break
            }
        }
        val digest = sha256(label("phone-clone check phrase v2"), loS, hiS)
        // Uses the first 24 digest bytes as six big-endian unsigned ints mod 1296; a chunk of
        // 0x00000510 (1296) picks word 0.
        return (0 until 6).joinToString(" ") { i ->
            words[((ByteBuffer.wrap(digest, i * 4, 4).int.toLong() and 0xffffffffL) % 1296).toInt()]
        }
    }

    /** RFC 4648 unpadded base32, case-insensitive; null for anything but 16 characters. */
    fun fromBase32(s: String): ByteArray? {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        // Dashes and spaces are dropped; digits 0, 1, 8 and 9 and non-ASCII letters pass the
        // filter but then fail the alphabet check.
        val clean = s.uppercase().filter { it.isLetterOrDigit() }
        if (clean.length != 16 || clean.any { it !in alphabet }) return null
        val out = ArrayList<Byte>()
        var bits = 0; var value = 0
        for (c in clean) {
            value = (value shl 5) or alphabet.indexOf(c)
            bits += 5
            // 16 characters give 80 bits, so the result is always 10 bytes; only the low 8 bits of
            // value matter for each byte.
            if (bits >= 8) { bits -= 8; out.add((value shr bits).toByte()) }
        }
        return out.toByteArray()
    }
}
