package com.renmerel.phoneclone

import java.text.Normalizer
import java.util.Locale

/** Recognition + redaction of service verification codes. */
object Codes {

    // Use Unicode-aware character classes where the regex engine accepts (?U).
    private val U = if (runCatching { Regex("(?U)a") }.isSuccess) "(?U)" else ""
    private fun rx(p: String) = Regex(U + p)

    // strong signal always hides (a code asked, or a do-not-share warning)
    private val STRONG = rx(
        """(?i)(verification|security|sign[- ]?in|log[- ]?in|login|confirmation|access|authentication|authorization|one[- ]time|2-step|two[- ]step|2fa|mfa)\s*(code|pin|passcode|number)""" +
        """|\bpass ?code\b|do not share|don't share|never share|not share (it|this)|\bOTP\b|\bG-\d{6}\b|@[a-z0-9.-]+\.[a-z]{2,} #[A-Za-z0-9]{4,10}\b|is your .{0,30}code\b|\byour code\b|\buse \d{4,8} to\b|\b(verification|security|login|access|confirmation)\s*:\s*[A-Za-z0-9]{4,10}\b""" +
        """|to confirm your (login|log-in|sign[- ]?in|account|identity)|\b(temporary|one[- ]time) password\b"""
    )

    private val LINK = rx("(?i)https?://[^\\s<>]+")
    private val LINK_WORDS =
        rx("(?i)\\b(sign[- ]?in|log[- ]?in|login|verify|confirm|reset|password|magic link)\\b")
    private val WEAK = rx("(?i)\\bcode\\b|\\bPIN\\b|\\bverify\\b")
    private val WEAK_UNKNOWN = rx("(?i)\\b(enter|code|verify|verification|confirm|expires?|valid for)\\b")
    // 4-8 digit runs that are not a year
    private val UNKNOWN_DIGITS =
        rx("(?<![\\dA-Za-z])(?!(?:19|20)\\d\\d(?![\\dA-Za-z]))\\d{4,8}(?![\\dA-Za-z])")
    /**
     * This matches 4 to 8 digits, or two 3 to 4 digit groups joined by one space or hyphen, such
     * as "123-456".
     */
    private val NUM = rx("(?<![\\dA-Za-z])(\\d{3,4}[ -]\\d{3,4}|\\d{4,8})(?![\\dA-Za-z])")
    /**
     * This matches 6 to 10 letters and digits with at least two digits.
     */
    private val MIXED = rx("(?<![A-Za-z0-9])(?=(?:[A-Za-z]*\\d){2})[A-Za-z0-9]{6,10}(?![A-Za-z0-9])")
    private val MIXED_HIDE = rx(
        "(?<![A-Za-z0-9])(?=(?:[A-Za-z]*\\d){2})(?=[A-Za-z0-9]*[A-Za-z])[A-Za-z0-9]{6,10}(?![A-Za-z0-9])"
    )
    private val YEAR = rx("^(19|20)\\d\\d$")

    private val DIGIT_WORDS = mapOf(
        "zero" to "0", "oh" to "0", "one" to "1", "two" to "2", "three" to "3",
        "four" to "4", "five" to "5", "six" to "6", "seven" to "7", "eight" to "8",
        "nine" to "9"
    )
    private val WORD_RE = rx(
        "(?i)\\b(zero|oh|one|two|three|four|five|six|seven|eight|nine)\\b"
    )

    /**
     * NFKC-normalizes [text], folds every other digit character with a value
     * 0-9 to its ASCII digit and turns U+02BC, U+2018 and U+2019 into an ASCII
     * apostrophe. Everything else is kept as it is.
     */
    fun plainDigits(text: String?): String? {
        if (text.isNullOrEmpty()) return text
        val n = try {
            Normalizer.normalize(
                text, Normalizer.Form.NFKC
            )
        } catch (e: Throwable) {
            text
        }
        val out = StringBuilder(n.length)
        var i = 0
        while (i < n.length) {
            val cp = n.codePointAt(i)
            val width = Character.charCount(cp)
            when {
                cp in 48..57 -> out.append(cp.toChar())
                // decimal, letter and other number characters with a digit value
                Character.getType(cp).let {
                    it == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
                        it == Character.LETTER_NUMBER.toInt() ||
                        it == Character.OTHER_NUMBER.toInt()
                } && Character.getNumericValue(cp) in 0..9 -> out.append(Character.getNumericValue(cp))
                cp == 0x02BC || cp == 0x2018 || cp == 0x2019 -> out.append('\'')
                else -> out.appendCodePoint(cp)
            }
            i += width
        }
        return out.toString()
    }

    private fun isService(address: String?): Boolean {
        val raw = address ?: ""
        val digits = raw.filter(Char::isDigit)
        // A sender counts as a service when it has any ASCII letter or is a 3 to 6 digit short
        // code. A null address is not a service.
        return raw.any { it in 'A'..'Z' || it in 'a'..'z' } || digits.length in 3..6
    }

    fun isCodeMessage(address: String?, body: String?, unknownSender: Boolean = false): Boolean {
        if (body.isNullOrEmpty()) return false
        // The !! cannot fail, because non-empty input always returns a string.
        val b = plainDigits(body)!!
        if (STRONG.containsMatchIn(b)) return true
        val service = isService(address)
        if (service && LINK.containsMatchIn(b) && LINK_WORDS.containsMatchIn(b)) return true
        if (service && WEAK.containsMatchIn(b)) return true
        // An unknown sender needs both a non-year 4 to 8 digit run and a code-related word.
        if (unknownSender && UNKNOWN_DIGITS.containsMatchIn(b) && WEAK_UNKNOWN.containsMatchIn(b)) {
            return true
        }
        return false
    }

    /** Candidate codes in a message (pure digits, hyphenated, link paths, or mixed tokens). */
    fun tokens(body: String?): List<String> {
        if (body.isNullOrEmpty()) return emptyList()
        val b = plainDigits(body)!!
        val out = ArrayList<String>()
        val years = ArrayList<String>()
        for (m in NUM.findAll(b)) {
            // "123 456" becomes "123456". Years are held apart so they do not displace real codes.
            val v = m.value.replace(rx("[ -]"), "")
            if (YEAR.matches(v)) {
                if (v !in years) years.add(v)
            } else if (v.length in 4..8 && v !in out) out.add(v)
        }
        for (m in LINK.findAll(b)) {
            val url = m.value.replace(rx("^(?i)https?://"), "").trimEnd('.', ',', ')', '!', '?')
            val slash = url.indexOf('/')
            // This skips a URL with no path, or with a path but no host.
            if (slash <= 0) continue
            val path = url.substring(slash)
            val alnum = path.replace(rx("[^A-Za-z0-9]"), "")
            if (alnum.length < 6) continue
            val code = path.uppercase(Locale.ROOT).replace(rx("[^A-Z0-9]"), "")
            if (code !in out) out.add(code)
        }
        for (m in MIXED.findAll(b)) {
            val v = m.value.uppercase(Locale.ROOT)
            val hasAlpha = v.any { it in 'A'..'Z' }
            // Pure digit runs are already collected through NUM, so only tokens with a letter are
            // added here.
            if (hasAlpha && v !in out) out.add(v)
        }
        // years only count when nothing looks like a code
        if (out.isEmpty()) out.addAll(years)
        return out
    }

    private fun Char.isAsciiDigit() = this in '0'..'9'

    /** True when the digits of [code] appear in order in [digits], each at
     *  most one character after the previous one. */
    fun paddedDigits(digits: String, code: String): Boolean {
        var i = 0
        // Start positions stop where the rest of the code could still fit at one step per digit;
        // for example, a 6-digit code in 10 digits starts at index 4 at the latest.
        while (i + (code.length - 1) <= digits.length - 1) {
            if (digits[i] == code[0]) {
                var j = i
                var ok = true
                for (k in 1 until code.length) {
                    // Each next code digit may sit right after the previous one or skip exactly
                    // one pad, so "1020304050" contains "12345". The adjacent match is tried
                    // first.
                    if (j + 1 < digits.length && digits[j + 1] == code[k]) j += 1
                    else if (j + 2 < digits.length && digits[j + 2] == code[k]) j += 2
                    else { ok = false; break }
                }
                if (ok) return true
            }
            i++
        }
        return false
    }

    /**
     * True when any candidate code is recognizable inside [text]: directly,
     * reversed, with digit words or look-alike letters folded to digits,
     * spread with single pads, or partly covered by unreadable characters.
     */
    fun textHasCode(text: String?, codes: List<String>): Boolean {
        if (text.isNullOrEmpty() || codes.isEmpty()) return false
        val f = plainDigits(text)!!
        val upper = f.uppercase(Locale.ROOT).replace(rx("[^A-Z0-9]"), "")
        val words = f.replace(WORD_RE) { DIGIT_WORDS[it.value.lowercase(Locale.ROOT)]!! }
        val bodyWords = words
            .replace(rx("[0-9OoIlBSZ|]{4,}")) { m ->
                if (rx("\\d").findAll(m.value).count() >= 2) {
                    m.value.replace(rx("[Oo]"), "0")
                        .replace(rx("[Il|]"), "1")
                        .replace("B", "8").replace("S", "5").replace("Z", "2")
                } else m.value
            }
        val planes = listOf(
            f.filter { it.isAsciiDigit() },
            words.filter { it.isAsciiDigit() },
            bodyWords.filter { it.isAsciiDigit() }
        )
        // digits of the text with '?' for surrogate pairs and unassigned characters
        val c = buildString {
            for (ch in f) {
                if (ch.isAsciiDigit()) append(ch)
                else if (!ch.isLowSurrogate() &&
                    (ch.isHighSurrogate() || Character.getType(ch) == Character.UNASSIGNED.toInt())
                ) append('?')
            }
        }
        for (code in codes) {
            if (code.isEmpty()) continue
            if (code in upper) return true
            // Reversal, padding and wildcard checks apply only to all-digit codes.
            if (!code.all { it.isAsciiDigit() }) continue
            val rev = code.reversed()
            if (planes.any { it.contains(code) || it.contains(rev) }) return true
            // Padded matching only applies to codes of 5 or more digits, because shorter codes
            // would match too easily.
            if (code.length >= 5) {
                if (planes.any { paddedDigits(it, code) }) return true
            }
            // '?' may stand for any digit; every other position must match
            if ('?' in c) {
                var i = 0
                while (i + code.length <= c.length) {
                    var n = 0
                    var ok = true
                    for (k in code.indices) {
                        val ch = c[i + k]
                        if (ch == '?') continue
                        if (ch == code[k]) n++ else { ok = false; break }
                    }
                    // Covered positions count as wildcards, but at least half the code, rounded
                    // up, must match visibly: 3 of 6 digits, or 3 of 5.
                    if (ok && n.toDouble() >= Math.ceil(code.length / 2.0)) return true
                    i++
                }
            }
        }
        return false
    }

    /**
     * True when a numeric code can be composed by joining two or three of the
     * last twelve digit groups in [text], after removing single separators
     * between digits.
     */
    fun codeInPieces(text: String?, codes: List<String>): Boolean {
        if (text.isNullOrEmpty() || codes.isEmpty()) return false
        val t = plainDigits(text)!!.replace(WORD_RE) { DIGIT_WORDS[it.value.lowercase(Locale.ROOT)]!! }
        // Only a single space, dot or hyphen between digits is removed: "12 34" becomes "1234",
        // but "12  34" does not.
        val compact = rx("(?<=\\d)[ .-](?=\\d)")
        var pieces = rx("\\d{2,}").findAll(t.replace(compact, "")).map { it.value }.toList()
        // Only the last twelve groups are kept, which bounds the three-way search to 12*11*10
        // joins per code.
        if (pieces.size > 12) pieces = pieces.subList(pieces.size - 12, pieces.size)
        val owner = codes.filter { rx("^\\d{4,}$").matches(it) }
        for (code in owner) for (i in pieces.indices) for (j in pieces.indices) {
            if (j == i) continue
            // Both i,j and j,i are tried, so the pieces may appear in either order.
            if ("${pieces[i]}${pieces[j]}".contains(code)) return true
            for (k in pieces.indices) if (k != i && k != j &&
                "${pieces[i]}${pieces[j]}${pieces[k]}".contains(code)) return true
        }
        return false
    }

    /**
     * Replaces links and recognizable codes in a code message with
     * placeholders. Years are preserved.
     */
    fun hide(address: String?, body: String?, unknownSender: Boolean = false): String? {
        if (body.isNullOrEmpty()) return body
        // A message not recognized as a code message is returned unchanged.
        if (!isCodeMessage(address, body, unknownSender)) return body
        // Links are replaced first so their digits are not also turned into code placeholders.
        var b = body.replace(LINK, "[sign-in link]")
        b = NUM.replace(b) { if (YEAR.matches(it.value)) it.value else "[sign-in code]" }
        b = b.replace(MIXED_HIDE, "[sign-in code]")
        // NUM has already turned "G-123456" into "G-[sign-in code]", so the leftover prefix is
        // folded into one placeholder.
        b = b.replace(rx("\\bG-\\[sign-in code\\]"), "[sign-in code]")
        return b
    }
}
