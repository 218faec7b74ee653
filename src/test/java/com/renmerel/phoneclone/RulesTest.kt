/*
 * Plain JUnit checks of the rule code the jobs and pairing rest on, run without the AppTest base
 * or its store. Each test feeds fixed texts, links, JSON or freshly made keys to one rule object
 * and asserts the exact result, so a changed outcome here means a changed rule. The checks cover
 * what counts as a code or a scam, the contact and age gates, pairing answers, base32, and the
 * named refusal for each kind of faulty envelope.
 */
package com.renmerel.phoneclone

import java.security.interfaces.ECPublicKey
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: codes, scams, pairing and envelopes. */
class RulesTest {
    @Test fun codesAreRecognisedFoundAndHidden() {
        assertTrue(Codes.isCodeMessage("32665", "Your verification code is 482913"))
        assertTrue(Codes.isCodeMessage("GOOGLE", "Enter 5821 as your PIN"))
        assertFalse(Codes.isCodeMessage("+12065550100", "Meet me at 1234 Main St"))
        // a stranger needs digits that are not a year and a code word
        assertTrue(Codes.isCodeMessage("+12065550100", "Enter 5821 to continue", unknownSender = true))
        assertFalse(Codes.isCodeMessage("+12065550100", "Enter 2024 to continue", unknownSender = true))

        // The hyphenated 123-456 comes back as one token, and the year 2025 beside it is left out.
        assertEquals(listOf("123456"), Codes.tokens("Your code is 123-456, valid until 2025"))
        assertEquals(listOf("2025"), Codes.tokens("Offer valid until 2025"))
        assertTrue("B7X9Q2" in Codes.tokens("Sign in: https://ex.com/a/B7x9Q2"))

        val code = listOf("123456")
        // The code counts as present when reversed, spelled out as words, written with the letter
        // l for 1, or with other digits between its own. A run holding only the first five of its
        // six digits does not count.
        assertTrue(Codes.textHasCode("it is 654321 backwards", code))
        assertTrue(Codes.textHasCode("one two three four five six", code))
        assertTrue(Codes.textHasCode("l23456", code))
        assertTrue(Codes.textHasCode("1 0 2 0 3 0 4 0 5 0", listOf("12345")))
        assertFalse(Codes.textHasCode("12345", code))
        assertTrue(Codes.codeInPieces("456 first, then 123", code))
        assertFalse(Codes.codeInPieces("only 123", code))

        // Only the code is masked and the year stays; a G- prefix is masked along with the code. A
        // text with no code from a phone number comes back unchanged.
        assertEquals("Your verification code is [sign-in code], sent 2024",
            Codes.hide("32665", "Your verification code is 482913, sent 2024"))
        assertEquals("[sign-in code] is your Google verification code",
            Codes.hide("GOOGLE", "G-482913 is your Google verification code"))
        assertEquals("Lunch at 12?", Codes.hide("+12065550100", "Lunch at 12?"))
    }

    @Test fun scamCategoriesAndTheirContactGates() {
        fun check(body: String, contact: Boolean = false, days: Int? = null) =
            ScamRules.check(ScamRules.Text("+15550001111", body, contact, days))
        val gift = "Buy two Google Play cards and send me the codes"
        assertEquals(ScamRules.Category.GIFT_CARD, check(gift))
        // The gift-card request, like the grandchild story, is not flagged when the sender is a
        // contact.
        assertNull(check(gift, contact = true))
        assertNull(check("Thanks so much for the gift card, love it!"))
        val grand = "Grandma it's me, I was arrested and need bail money"
        assertEquals(ScamRules.Category.GRANDCHILD, check(grand))
        assertNull(check(grand, contact = true))
        assertEquals(ScamRules.Category.SECRECY, check("Keep this between us, I need $500 today"))
        assertEquals(ScamRules.Category.WIRE_TRANSFER, check("Please wire the money today through Western Union"))
        assertEquals(ScamRules.Category.CRYPTO, check("Invest in bitcoin now and double your money, guaranteed profit"))
        assertEquals(ScamRules.Category.PAYMENT_APP, check("I sent you $50 on Zelle by mistake, please send it back"))
        assertEquals(ScamRules.Category.PAYMENT_APP, check("I paid \$jdoe42 by mistake, please send it back"))
        assertEquals(ScamRules.Category.FAKE_TOLL, check("E-ZPass: unpaid toll balance. Pay now at ezpass-pay.com to avoid penalties"))
        // The two toll texts differ only in the link's domain, so the category turns on the
        // domain, not the wording.
        assertNull(check("E-ZPass: unpaid toll balance. Pay now at e-zpassny.com to avoid penalties"))
        assertEquals(ScamRules.Category.FAKE_DELIVERY, check("USPS: your package could not be delivered. Confirm your address at usps-redelivery.top"))
        val stranger = "Sorry to bother you, can you help me, I need $200 for rent"
        // The same plea is flagged from a sender known for 2 days but not from one known for 30.
        assertEquals(ScamRules.Category.NEW_CONTACT_MONEY, check(stranger, days = 2))
        assertNull(check(stranger, days = 30))
        // a code during a long call from a stranger, both ends inclusive
        assertTrue(ScamRules.codeDuringCall(300_000, 0, 300_000, false))
        // A true last flag gives no flag, and neither does a call only 120 000 ms long, even with
        // the code inside the call.
        assertFalse(ScamRules.codeDuringCall(100_000, 0, 300_000, true))
        assertFalse(ScamRules.codeDuringCall(60_000, 0, 120_000, false))
    }

    @Test fun pairingRules() {
        // The code is taken from an https fragment or from a custom-scheme path, with hyphens
        // dropped, letters upper-cased and the query ignored. 1 is not a base32 letter, so the
        // third input is refused.
        assertEquals("ABCDEFGHIJKLMNOP", PairLogic.inviteCode("https://invite-host.example/join#abcd-efgh-ijkl-mnop"))
        assertEquals("ABCDEFGHIJKLMNOP", PairLogic.inviteCode("phoneclonefamily://join/ABCDEFGHIJKLMNOP?x=1"))
        assertNull(PairLogic.inviteCode("ABCDEFGHIJKLMNO1"))
        assertEquals("ABCDEFGHIJKLMNOP", PairLogic.helperCode("https://invite-host.example/helper#abcd efgh ijkl mnop"))
        assertNull(PairLogic.helperCode("https://invite-host.example/helper"))

        val ok = JSONObject().put("n", "123456").put("v", 3).put("phraseOk", true).put("ph", "h")
        assertEquals(PairLogic.Confirm.MATCH, PairLogic.confirm(ok.toString(), "123456", true, "h"))
        assertEquals(PairLogic.Confirm.WRONG_NUMBER, PairLogic.confirm(ok.toString(), "654321", true, "h"))
        // An empty or missing answer reads as a wrong number.
        assertEquals(PairLogic.Confirm.WRONG_NUMBER, PairLogic.confirm("{}", "", false, "h"))
        assertEquals(PairLogic.Confirm.WRONG_NUMBER, PairLogic.confirm(null, "123456", false, "h"))
        // At version 3 a differing ph means the words were not confirmed. At version 2 the words
        // are not checked, so MATCH holds even with a false flag and another ph.
        assertEquals(PairLogic.Confirm.WORDS_NOT_CONFIRMED, PairLogic.confirm(ok.toString(), "123456", true, "other"))
        assertEquals(PairLogic.Confirm.MATCH, PairLogic.confirm(ok.put("v", 2).toString(), "123456", false, "other"))

        fun hello(kind: String, whose: String, v: Int = 3) =
            JSONObject().put("t", "pcHello").put("v", v).put("kind", kind).put("whose", whose)
        // An invite hello passes only with family and a true second argument; keepsake has its own
        // refusal and any other whose is BAD. A cable hello at v 1 is BAD even with true, while at
        // v 3 it passes with false.
        assertEquals(PairLogic.Hello.OK, PairLogic.hello(hello("invite", "family"), true))
        assertEquals(PairLogic.Hello.NEEDS_FAMILY, PairLogic.hello(hello("invite", "family"), false))
        assertEquals(PairLogic.Hello.KEEPSAKE_REFUSED, PairLogic.hello(hello("invite", "keepsake"), true))
        assertEquals(PairLogic.Hello.BAD, PairLogic.hello(hello("invite", "stranger"), true))
        assertEquals(PairLogic.Hello.BAD, PairLogic.hello(hello("cable", "", v = 1), true))
        assertEquals(PairLogic.Hello.OK, PairLogic.hello(hello("cable", ""), false))

        assertTrue(PairLogic.roomAgrees("invite", true, 0, 0))
        assertFalse(PairLogic.roomAgrees("invite", false, 0, 0))
        // The limit is inclusive: 900 000 ms (15 minutes) against 0 agrees, and 900 001 does not.
        assertTrue(PairLogic.roomAgrees("pair", false, 900_000, 0))
        assertFalse(PairLogic.roomAgrees("pair", false, 900_001, 0))

        val bytes = ByteArray(10) { (it * 37).toByte() }
        assertEquals(16, PairLogic.base32(bytes).length)
        assertArrayEquals(bytes, LinkCrypto2.fromBase32(PairLogic.base32(bytes).lowercase()))
        // 0xFF splits into 11111 and 111, which is padded to 11100. That gives 31 and 28, which
        // are 7 and 4 in the A–Z then 2–7 alphabet, with no padding character.
        assertEquals("74", PairLogic.base32(byteArrayOf(-1)))
        assertNull(LinkCrypto2.fromBase32("ABCDEFGHIJKLMN01"))
        assertNull(LinkCrypto2.fromBase32("ABCDEFGH"))
    }

    @Test fun envelopesOpenOnlyForTheirReceiverAndRefuseEachFault() {
        val sender = LinkCrypto2.newEcdh(); val receiver = LinkCrypto2.newEcdh(); val pre = LinkCrypto2.newEcdh()
        val sPub = LinkCrypto2.xy(sender.public as ECPublicKey); val rPub = LinkCrypto2.xy(receiver.public as ECPublicKey)
        val sDev = LinkCrypto2.devId(sPub); val rDev = LinkCrypto2.devId(rPub)
        val link = ByteArray(16) { 7 }
        val env = LinkCrypto2.seal(1, LinkCrypto2.JSON, link, sDev, rDev, 5, 9, LinkCrypto2.xy(pre.public as ECPublicKey),
            sPub, rPub, "hi".toByteArray(), LinkCrypto2.signWith(sender.private))
        // The defaults make every check pass: direction 1, the same link, the receiver's id, the
        // sender's key known, prekey 9 available and 4 as the last counter seen, below the
        // envelope's 5. Each call below changes one of them.
        fun open(b: ByteArray = env, dir: Byte = 1, l: ByteArray = link, own: ByteArray = rDev,
                 peers: Map<String, ByteArray> = mapOf(LinkCrypto.hex(sDev) to sPub), prekeyId: Long = 9, after: Long = 4) =
            LinkCrypto2.open(b, dir, l, own, rPub, peers, { if (it == prekeyId) pre.private else null }, { after })
        assertEquals("hi", open().opened!!.text)
        assertEquals(5L, open().opened!!.counter)
        assertEquals("direction", open(dir = 2).reason)
        assertEquals("link", open(l = ByteArray(16)).reason)
        assertEquals("receiver", open(own = sDev).reason)
        assertEquals("sender", open(peers = emptyMap()).reason)
        assertEquals("signature", open(b = env.copyOf().also { it[130] = (it[130] + 1).toByte() }).reason)
        assertEquals("prekey-expired", open(prekeyId = 8).reason)
        assertEquals("replay", open(after = 5).reason)
        assertEquals("version", open(b = env.copyOf().also { it[0] = 1 }).reason)

        // The phrase is the same whichever side builds it, has six words and changes when a
        // different key is used.
        val words = (0 until 1296).map { "w$it" }
        val phrase = LinkCrypto2.checkPhrase(sPub, rPub, words)
        assertEquals(phrase, LinkCrypto2.checkPhrase(rPub, sPub, words))
        assertEquals(6, phrase.split(" ").size)
        assertNotEquals(phrase, LinkCrypto2.checkPhrase(sPub, LinkCrypto2.xy(pre.public as ECPublicKey), words))
    }
}
