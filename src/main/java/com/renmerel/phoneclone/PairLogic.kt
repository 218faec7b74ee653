package com.renmerel.phoneclone

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Pure rules behind pairing: recognising an invite, turning a spoken phrase
 * into a hash, and deciding whether two devices may show the user a matching
 * number.
 */
object PairLogic {

  /**
   * Exactly 16 characters from the RFC 4648 base32 alphabet, so 80 bits; base32 of 10 bytes gives
   * exactly this length with no leftover bits.
   */
  private val CODE = Regex("^[A-Z2-7]{16}$")

  /**
   * The invite code in a web join link (after the '#', either casing of the
   * prefix), a `phoneclonefamily://join/CODE[?...]` link, or a bare code
   * (dashes and spaces forgiven). Null if it isn't one.
   */
  fun inviteCode(uriOrCode: String?): String? {
    var s = uriOrCode?.trim() ?: return null
    s = when {
      // Web links carry the code in the fragment; a link without '#' becomes "", which fails the
      // pattern.
      s.startsWith("https://invite-host.example/join", ignoreCase = true) ->
        s.substringAfter('#', "")
      // Any query or fragment after the code is dropped before checking it.
      s.startsWith("phoneclonefamily://join/", ignoreCase = true) ->
        s.substring("phoneclonefamily://join/".length).substringBefore('?').substringBefore('#')
      else -> s
    }
    // Dashes, spaces and case are normalised only after the link prefix is removed, so "abcd-efgh
    // ijkl-mnop" and the dashed form both pass.
    s = s.replace("-", "").replace(" ", "").uppercase()
    return if (CODE.matches(s)) s else null
  }

  /**
   * sha256("phone-clone pair v3 phrase|" + roomHex + "|" + phrase), hex.
   */
  fun phraseHash(roomHex: String, phrase: String): String =
    LinkCrypto.hex(LinkCrypto2.sha256(
      "phone-clone pair v3 phrase|$roomHex|$phrase".toByteArray()))

  enum class Confirm { MATCH, WRONG_NUMBER, WORDS_NOT_CONFIRMED }

  /**
   * Decide whether to show the "looks right" / "different" comparison.
   *
   * @param payload  the confirm payload from the other device
   * @param expected this device's expected fingerprint
   * @param invite   true in invite mode
   * @param myPhraseHash this device's own code-phrase hash; an invite-mode
   *                 partner must present the same hash before the number appears
   *
   * The fingerprint comparison uses a constant-time equality. A blank or
   * missing "n" must never match — even if a caller has a blank expectation.
   */
  fun confirm(
      payload: String?,
      expected: String,
      invite: Boolean,
      myPhraseHash: String): Confirm {
    // A null or unparseable payload counts as a wrong number instead of throwing.
    val json = runCatching { JSONObject(payload ?: "") }.getOrNull()
        ?: return Confirm.WRONG_NUMBER
    val actual = json.optString("n")
    // optString gives "" for a missing "n", and the emptiness test comes first so a blank
    // expectation cannot match it.
    if (actual.isEmpty() ||
      !MessageDigest.isEqual(actual.toByteArray(), expected.toByteArray())) {
      return Confirm.WRONG_NUMBER
    }
    if (invite) {
      val theirHash = json.optString("ph")
      // A missing "v" reads as 0, so pre-v3 partners, an unset "phraseOk" or a differing hash all
      // block the number.
      if (json.optInt("v") < 3 || !json.optBoolean("phraseOk") ||
        !MessageDigest.isEqual(theirHash.toByteArray(), myPhraseHash.toByteArray())) {
        return Confirm.WORDS_NOT_CONFIRMED
      }
    }
    return Confirm.MATCH
  }

  /** Trim display names from either side before showing them anywhere. */
  fun clean(name: String?, max: Int = 60): String =
    (name ?: "")
      .replace(Regex("\\p{C}"), " ")
      .replace(Regex("\\s+"), " ")
      .trim()
      .take(max)

  /** The default floor settings: codes never saved, sending and call recordings off. */
  fun floor() = JSONObject()
    .put("codes", "never-save")
    .put("sending", "off")
    .put("callRecordings", "off")

  /**
   * True when the relay's reported room kind matches whether this side holds a
   * sealed invite. A non-invite room with a positive expiry only agrees when
   * that expiry is at most 15 minutes away.
   */
  fun roomAgrees(
      relayKind: String?,
      sealedInvite: Boolean,
      expiresMs: Long,
      nowMs: Long): Boolean {
    val serverInvite = relayKind == "invite"
    if (sealedInvite != serverInvite) return false
    if (sealedInvite) return true
    // A non-positive expiry always agrees, as does one already past. With now 0, an expiry of
    // 900000 agrees and 900001 does not.
    return expiresMs <= 0L || expiresMs - nowMs <= 900_000L
  }

  /** Encode bytes as unpadded base32 (RFC 4648 alphabet). */
  fun base32(b: ByteArray): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val sb = StringBuilder()
    var buffer = 0
    var bits = 0
    for (byte in b) {
      // Int overflow only loses high bits; reads use at most the low 12 bits, which stay correct.
      buffer = (buffer shl 8) or (byte.toInt() and 0xff)
      bits += 8
      while (bits >= 5) {
        bits -= 5
        sb.append(alphabet[(buffer shr bits) and 0x1f])
      }
    }
    // Leftover bits are zero-filled on the right, so one byte gives two characters, with 3 bits
    // padded by 2 zeros.
    if (bits > 0) sb.append(alphabet[(buffer shl (5 - bits)) and 0x1f])
    return sb.toString()
  }

  /** Group a code in blocks of four joined by dashes, for reading aloud. */
  fun dashed(code: String): String = code.chunked(4).joinToString("-")

  /** Unwrap a helper-invite link or bare code into canonical base32, or null. */
  fun helperCode(uriOrCode: String?): String? {
    // Null becomes "", which fails the pattern and returns null.
    var s = uriOrCode?.trim() ?: ""
    if (s.startsWith("https://invite-host.example/helper", ignoreCase = true)) {
      s = s.substringAfter('#', "")
    }
    s = s.replace("-", "").replace(" ", "").uppercase()
    return if (CODE.matches(s)) s else null
  }

  /**
   * Checks an owner introduction for a helper room: v4 "ownerHello" of kind
   * "helper", naming this room's link id, with well-formed dev and idPub.
   */
  fun ownerHelloOk(p: JSONObject, roomLink: String?): Boolean =
    p.optString("t") == "ownerHello" &&
      p.optInt("v") == 4 &&
      p.optString("kind") == "helper" &&
      Regex("^[0-9a-f]{32}$").matches(p.optString("linkId")) &&
      p.optString("linkId") == roomLink &&
      Regex("^[0-9a-f]{16}$").matches(p.optString("dev")) &&
      Regex("^[0-9a-f]{128}$").matches(p.optString("idPub"))

  /** Outcome of checking a room counterpart's hello. */
  enum class Hello { OK, NEEDS_FAMILY, KEEPSAKE_REFUSED, BAD }

  /**
   * Accept v2 or v3 hellos. An invite hello needs invitations allowed and may
   * name only "family" or "business"; a keepsake invitation is refused.
   */
  fun hello(p: JSONObject, invitationsAllowed: Boolean): Hello {
    val version = p.optInt("v")
    // A missing "v" reads as 0 and is rejected.
    if (p.optString("t") != "pcHello" || (version != 2 && version != 3)) return Hello.BAD
    // Non-invite hellos pass regardless of invitationsAllowed.
    if (p.optString("kind") != "invite") return Hello.OK
    if (!invitationsAllowed) return Hello.NEEDS_FAMILY
    // A missing or unknown "whose" is malformed, not refused.
    return when (p.optString("whose")) {
      "family", "business" -> Hello.OK
      "keepsake" -> Hello.KEEPSAKE_REFUSED
      else -> Hello.BAD
    }
  }

  /**
   * True when this device may show its own confirmation number: always outside
   * invite mode, and in invite mode only once the words are confirmed.
   */
  fun canShowNumber(invite: Boolean, wordsOk: Boolean): Boolean =
    !invite || wordsOk
}
