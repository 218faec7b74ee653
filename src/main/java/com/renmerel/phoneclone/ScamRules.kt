package com.renmerel.phoneclone

import java.text.Normalizer

/**
 * On-device scam/phishing rules for text messages. Pure Kotlin, no Android deps. Each category pairs
 * a topic pattern with a second signal (money, a request, urgency, secrecy or a link). Messages from
 * contacts usually need an extra tell before they are flagged.
 */
object ScamRules {

    /**
     * Entry order carries no priority; precedence comes only from the branch order in check.
     */
    enum class Category {
        GIFT_CARD,        // card codes / "all the numbers on the card" — money leaving via voucher
        WIRE_TRANSFER,    // wire / bank-transfer / money-service requests
        PAYMENT_APP,      // accidental-send / pay-it-back / locked-account phish around a payment app
        CRYPTO,           // crypto kiosks, wallets, investment pitches — with a money or request signal
        SECRECY,          // told to keep it secret, plus a money ask
        GRANDCHILD,       // "it's me, grandma/grandpa" + money-shaped trouble, from a non-contact
        FAKE_DELIVERY,    // package scams: USPS/UPS/FedEx fee + link to an unofficial domain
        FAKE_TOLL,        // E-ZPass/toll-road "unpaid balance" + link
        CODE_DURING_CALL, // a code text arriving during a long call from a non-contact
        NEW_CONTACT_MONEY, // recently seen non-contact asking for money
    }

    /** A message to screen. */
    class Text(
        val address: String?,
        val body: String,
        val isContact: Boolean,
        val senderFirstSeenDays: Int?, // days since the sender was first seen; null = unknown
    )

    /**
     * Bodies are already lowercased, but the flag keeps the patterns correct if they are used on
     * raw text.
     */
    private fun rx(p: String) = Regex(p, RegexOption.IGNORE_CASE)

    // Currency amounts and money words.
    private val MONEY = rx("""\$\s?\d|\d+\s?(dollars|bucks|usd)\b|""" +
        """\b(money|cash|funds|payment|fee|bail|deposit|loan|refund)\b""")

    private val URGENT = rx("""\b(immediately|right now|right away|asap|urgent(ly)?|""" +
        """within \d+ ?(hours?|hrs?|minutes?|mins?)|final (notice|warning|reminder)|""" +
        """suspend(ed)?|act now|today only|expires? (today|soon|in)|last chance|""" +
        """before it'?s too late|as soon as possible)\b""")

    // URLs, www hosts, bare domains on common TLDs, and link shorteners.
    private val LINK = rx("https?://\\S+|\\bwww\\.\\S+|" +
        "\\b[a-z0-9-]+\\.(com|net|org|info|xyz|top|link|shop|vip|club|site|online|live|icu|cc|co|us|me|io|app)" +
        "(/\\S*)?\\b" +
        "|\\bbit\\.ly/\\S+|\\btinyurl\\.com/\\S+")

    private val REQUEST = rx("""\b(send|buy|get|pay|purchase|transfer|wire|deposit|""" +
        """need you to|pick up|grab|load|scratch|text me|reply with|go to|visit|click|tap|call)\b""")

    private val SECRET_PHRASE = rx("""\b((don'?t|do not|never) (discuss|share|talk about) (this|it) with|""" +
        """don'?t tell (anyone|anybody|mom|dad|my (mom|dad|parents)|the family|your family|your (son|daughter|kids|children))|""" +
        """keep (this|it) (between us|secret|a secret|quiet|to yourself)|""" +
        """(don'?t|do not) (tell|say anything to|mention (this|it) to)|""" +
        """just between (us|you and me)|our (little )?secret|nobody (can|must|should) know|""" +
        """promise (me )?you won'?t tell)\b""")

    // Direct asks for money or help: "can you help me out", "spot some cash".
    private val PERSONAL_ASK = rx("""\b((can|could|would|will) (you|u) (please )?(send|help|lend|loan|spot|cover|pay|wire|transfer)|""" +
        """help me (out|with|pay)|help a (friend|girl|guy)|""" +
        """i need (you to|\$|money|help|some)|lend me|loan me|borrow|i'?ll pay (you|u) back)\b""")

    /**
     * DISTRESS is only checked for payment-app contacts and for recently seen non-contacts.
     */
    private val DISTRESS = rx("""\b(i'?m stuck|i am stuck|stranded|""" +
        """my card (isn'?t|is not|doesn'?t|won'?t) work(ing)?|""" +
        """card (got )?declined|locked out of my (bank|account)|lost my wallet|emergency)\b""")

    // "New number/phone" alone is rare-but-real legitimate; combine with another signal below.
    private val NEW_NUMBER = rx("""\b(new (number|phone)|lost my phone|broke my phone|phone (broke|died)|""" +
        """this is my new|changed my number|using a friend'?s phone)\b""")

    // ---- gift-card codes ----
    // A gift card plus codes/numbers/photos/payment wording, minus thank-you notes. Contacts also need
    // urgency, secrecy or a new-number claim.
    private val GIFT_CARD = rx("""\b(gift ?cards?|google play cards?|itunes cards?|apple (gift )?cards?|""" +
        """steam cards?|amazon cards?|ebay cards?|target cards?|walmart cards?|vanilla (visa|cards?)|prepaid cards?)\b""")
    /**
     * "card ?#" sits outside the \b group because "#" is not a word character and a boundary would
     * never match next to it.
     */
    private val GIFT_SEND = rx("\\$\\s?\\d|\\b(numbers?|codes?|pins?|#s?|scratch|back of (the )?card|picture|photo|pic|" +
        "send|buy|purchase|get me|pick up|grab|accept(ed)?|only|pay(ment|ing)?|paid|owe)\\b|card ?#")
    /**
     * The 40-character window can reach across the original line breaks, because normalize has
     * already turned newlines into spaces. "Thanks so much for the gift card" is excluded even
     * though it also matches GIFT_SEND.
     */
    private val GIFT_THANKS = rx("""\b(thank(s| you)|thx|ty)\b.{0,40}\bgift ?card""" +
        """|gift ?card.{0,40}\b(thank(s| you)|thx|love it|loved it)\b""")

    // ---- wire/transfer ----
    // "wire" alone is too common as a verb ("wire me an email") — require money-transit context.
    private val WIRE = rx("""\b(wire (transfer|the money|the funds|money|it|funds|the payment|payment)|""" +
        """wire (me|us|it)|wir(e|ing) instructions|(send|move|transfer) (your |the )?(money|funds|savings|down payment|deposit) to (a |the |our )?""" +
        """(new|secure|safe|federal|government|protected) account|western union|money ?gram|ria money|""" +
        """bank transfer|transfer the (money|funds)|routing (number|#)|send (it )?by wire)\b""")

    // ---- payment app ----
    // Handles: $username-style or the brands themselves. Scam wording: accidental send, refund,
    // locked account, cancel/verify prompts.
    private val PAYAPP = rx("""(\b(zelle|venmo|cash ?app|cashapp|paypal|apple cash)|\$[a-z][a-z0-9_]{2,})\b""")
    private val PAYAPP_SCAM = rx("""\b((sent|paid) (you )?.{0,30}by (accident|mistake)|by (accident|mistake)|""" +
        """send it back|(sent|went) to the wrong (person|number)|account (has been |was |is )?(locked|suspended|""" +
        """compromised|flagged|charged|debited)|unauthori[sz]ed|suspicious (activity|transaction|charge|payment)|""" +
        """(was|been) charged|refund|reverse the (charge|payment)|cancel (this|the) (charge|payment|order|transaction)|""" +
        """verify your (account|identity)|to (cancel|dispute)|reply (yes|no|y|n)\b|call (us|now|immediately|this number))\b""")

    // ---- crypto + kiosks + investment ----
    // Crypto words alone aren't enough: an investment/payment word must come with them.
    private val CRYPTO = rx("""\b(bitcoin|btc|crypto(currency)?|ethereum|eth|usdt|tether|coinbase|binance|crypto ?(atm|kiosk|machine)|""" +
        """bitcoin (atm|kiosk|machine)|wallet address|blockchain|nft)\b""")
    private val CRYPTO_ASK = rx("""\b(invest(ment|ing)?|profit|returns?|double your|guaranteed|earn|mining|""" +
        """trading (platform|account|opportunity)|send|deposit|pay|paid|buy|atm|kiosk|wallet|withdrawal|""" +
        """locked|suspended|verify|fine)\b""")

    // ---- grandparent scam ----
    // A grandparent or relative claim + a trouble tell, from a stranger.
    private val GRAND = rx("""\b(grand ?(ma|pa|mother|father|mom|dad)|grand ?dad|grandad|gran(ny|nie)?|""" +
        """grampa|gramps|grammy|nana|nanna|papa|pop ?pop|mee?maw|g-?ma|g-?pa)\b""")
    private val TROUBLE = rx("""\b(jail|arrested|police|bail|lawyer|attorney|accident|crash(ed)?|hospital|""" +
        """in trouble|trouble|stuck|stranded|lost my (wallet|phone)|need help|need money|need (you to|your help)|""" +
        """court|ticket)\b""")
    /**
     * A bare "it's me" or "guess who" counts as a relative claim, so the GRANDCHILD branch also
     * requires a stranger and a trouble word.
     */
    private val RELATIVE_CLAIM = rx("""\b(it'?s me|this is (your )?(grandson|granddaughter|nephew|niece|grandchild)|""" +
        """your (favorite )?(grandson|granddaughter|grandchild|nephew|niece)|guess who)\b""")

    // ---- fake carrier delivery ----
    // Carrier name + fee/address ask + a link that isn't an official carrier domain.
    private val CARRIER = rx("""\b(usps|ups|fedex|fed ex|dhl|amazon|postal service|post office|parcel|package|""" +
        """shipment|delivery|courier|your order)\b""")
    // Fee, redelivery and address-confirmation wording.
    private val DELIVERY_ASK = rx("""\$\s?\d+(\.\d\d)? (fee|charge)|\b(fee of|confirm (your )?(card|payment)|(schedule|book) (a )?(new )?delivery|""" +
        """missed (a )?delivery|tried to deliver|(redelivery|delivery|shipping|customs|storage|handling) fee|pay (a |the )?(small )?(fee|charge)|""" +
        """(confirm|update|verify|correct) (your )?(address|delivery (information|info|details|address)|shipping (address|information|info|details))|""" +
        """incomplete address|address (is )?(incomplete|incorrect|invalid|unclear)|unable to deliver|""" +
        """could not be delivered|delivery (attempt )?failed|on hold|held at|will be (returned|destroyed)|reschedule (your )?delivery)\b""")

    // ---- toll-road / E-ZPass ----
    // "Unpaid toll balance" + unofficial link; no contact gate in this category.
    private val TOLL = rx("""\b(e-?z ?pass|toll(s)?|turnpike|fastrak|sunpass|ipass|toll ?by ?plate|thruway)\b""")
    // Dunning language only; bare "pay" is too common.
    private val TOLL_ASK = rx("""\b(unpaid|outstanding|overdue|past due|balance due|pay (now|today|your|the)|""" +
        """late (fee|fees|charge)|avoid (a |additional |extra )?(fees?|penalt(y|ies)|charges)|""" +
        """penalt(y|ies)|settle|owe)\b""")

    // ---- romance / wrong-number openers; only used by the new-contact money check ----
    private val ROMANCE_OR_WRONG = rx("""\bis this [a-z]+\?|\b(wrong number|nice to meet you|you seem (nice|sweet|kind)|""" +
        """my dear|sweetheart|honey|darling|beautiful|handsome|lonely|sorry to bother|""" +
        """hello dear|hi dear)\b""")
    /**
     * "needs? \d+" relies on unleet leaving standalone numbers alone, so "need 200" keeps its
     * digits.
     */
    private val MONEY_ASK = rx("\\$\\s?\\d+|\\b(lend|loan|borrow|send (me )?(some )?money|needs? \\d+|help (me )?(pay|with)|" +
        "can you help|pay (for|my)|gift ?card|zelle|venmo|cash ?app|paypal|bitcoin|western union)\\b")

    /**
     * Returns the first matching category, or null. The body is normalized and un-leeted first.
     */
    fun check(x: Text): Category? {
        // Normalize must run first because unleet only looks for lowercase a-z around a swap;
        // "ＧＩＦＴ C4RD" becomes "gift card" only in this order.
        val body = unleet(normalize(x.body))
        // A body made only of whitespace or invisible characters trims down to empty here and is
        // never flagged.
        if (body.isEmpty()) return null
        val urgent = URGENT.containsMatchIn(body)
        val link = LINK.containsMatchIn(body)
        // REQUEST includes broad verbs such as "get", "call" and "visit", so this flag is only
        // ever used together with a topic pattern.
        val forward = REQUEST.containsMatchIn(body)
        val secrecy = SECRET_PHRASE.containsMatchIn(body)
        val newNumber = NEW_NUMBER.containsMatchIn(body)
        val grand = GRAND.containsMatchIn(body) || RELATIVE_CLAIM.containsMatchIn(body)
        // MONEY matches any money word, including "fee" or "refund". MONEY_ASK, used later, needs
        // an amount, a lending word or a payment service.
        val moneyish = MONEY.containsMatchIn(body)

        // The when returns the first branch that matches, so order decides overlaps: a stranger's
        // secret gift-card request is GIFT_CARD, never SECRECY. A null first-seen age counts as
        // 999 days, so unknown senders never reach NEW_CONTACT_MONEY; 7 days is inclusive.
        // CODE_DURING_CALL is never returned here.
        return when {
            // ---- gift cards ----
            GIFT_CARD.containsMatchIn(body) && GIFT_SEND.containsMatchIn(body) &&
                !GIFT_THANKS.containsMatchIn(body) &&
                (!x.isContact || urgent || secrecy || newNumber) -> Category.GIFT_CARD

            // ---- grandparent (strangers only) ----
            !x.isContact && grand && TROUBLE.containsMatchIn(body) &&
                (moneyish || forward || secrecy) -> Category.GRANDCHILD

            // ---- secrecy ----
            secrecy && (moneyish || MONEY_ASK.containsMatchIn(body) ||
                GIFT_CARD.containsMatchIn(body)) &&
                (!x.isContact || newNumber || urgent) -> Category.SECRECY

            // ---- wire transfer ----
            WIRE.containsMatchIn(body) && (moneyish || forward || urgent) &&
                (!x.isContact || urgent || secrecy || newNumber) -> Category.WIRE_TRANSFER

            // ---- crypto ----
            CRYPTO.containsMatchIn(body) && CRYPTO_ASK.containsMatchIn(body) &&
                (moneyish || forward || urgent || link) &&
                (!x.isContact || urgent || newNumber) -> Category.CRYPTO

            // ---- payment app ----
            PAYAPP.containsMatchIn(body) && run {
                // Contacts only reach this category through urgency plus scam wording, a
                // new-number claim or distress, and they also need money or a request.
                val scamlike = PAYAPP_SCAM.containsMatchIn(body)
                // Unknowns: scam wording, or money with urgency or a link.
                (!x.isContact && (scamlike || (moneyish && (urgent || link)))) ||
                    // Contacts: urgency with scam wording, a new number or distress, plus money or a request.
                    (x.isContact && ((urgent && scamlike) || newNumber || DISTRESS.containsMatchIn(body)) &&
                        (moneyish || forward))
            } -> Category.PAYMENT_APP

            // ---- fake toll ----
            TOLL.containsMatchIn(body) && TOLL_ASK.containsMatchIn(body) &&
                link && unofficialLink(body) && !officialOnly(body) -> Category.FAKE_TOLL

            // ---- fake delivery ----
            CARRIER.containsMatchIn(body) && DELIVERY_ASK.containsMatchIn(body) &&
                link && unofficialLink(body) && !officialOnly(body) -> Category.FAKE_DELIVERY

            // ---- recently seen non-contact asking for money ----
            !x.isContact && (x.senderFirstSeenDays ?: 999) <= 7 && MONEY_ASK.containsMatchIn(body) &&
                PERSONAL_ASK.containsMatchIn(body) &&
                (ROMANCE_OR_WRONG.containsMatchIn(body) || newNumber || DISTRESS.containsMatchIn(body) || moneyish) ->
                Category.NEW_CONTACT_MONEY
            else -> null
        }
    }

    /** NFKC-fold and lowercase, strip invisible format characters (soft hyphen, zero-width and
        similar), straighten curly quotes and collapse whitespace. */
    fun normalize(s: String): String {
        // NFKC runs before lowercasing so that fullwidth letters and ligatures such as "ﬁ" fold to
        // plain ASCII first.
        return Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase()
            .replace("[\u00AD\u200B-\u200F\u2060-\u2064\uFEFF]".toRegex(), "")
            .replace('\u2019', '\'').replace('\u2018', '\'')
            .replace('\u201C', '"').replace('\u201D', '"')
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    /** Undo letter-lookalike swaps used to dodge the word filters ($treet, gre4t, pl3ase): a swapped
        character between two letters, or a swapped digit ending a word after a letter.
        1→i 3→e 4→a 5→s 7→t @→a 0→o $→s. */
    fun unleet(t: String): String {
        // The lookarounds read the unreplaced text, so two swaps in a row stay as they are: "p44y"
        // is unchanged, while "pl3ase" gives "please" and "gre4t" gives "great". A trailing swap
        // only covers digits, and "$50" stays because no letter precedes the "$".
        return t.replace("(?<=[a-z])[013457@$](?=[a-z])|(?<=[a-z])[013457](?=\\b)".toRegex()) {
            when (it.value) {
                "0" -> "o"; "1" -> "i"; "3" -> "e"; "4" -> "a"; "5" -> "s";
                "7" -> "t"; "@" -> "a"; "$" -> "s"; else -> it.value
            }
        }
    }
    /**
     * A host matches an entry when it is equal to it or is a dot-separated subdomain of it.
     */
    private val OFFICIAL_DOMAINS = setOf(
        // major shippers
        "usps.com", "ups.com", "fedex.com", "dhl.com",
        "amazon.com",
        // toll roads / E-ZPass programs
        "e-zpassny.com", "ezpassnj.com", "ezpassva.com", "ezpassmd.com", "ezpassde.com",
        "ezpassma.com", "ezpassnh.com", "ezpassme.com", "ezpass.csc.paturnpike.com",
        "paturnpike.com", "ezpassoh.com", "ezpassin.com", "ezpassil.com", "getipass.com",
        "thetollroads.com", "bayareafastrak.org", "sunpass.com", "txtag.org")
    fun linkDomains(t: String): List<String> =
        Regex("(?:https?://)?(?:www\\.)?([a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z]{2,})(?:[/?#]\\S*)?")
            .findAll(t).map { it.groupValues[1] }
            .filter { '.' in it && !it.matches(Regex("\\d+(\\.\\d+)+")) } // 30.75 / 4.14 / 2.0 aren't domains
            .toList()
    /**
     * True only when at least one domain was found and every one is listed. The ".$it" suffix
     * accepts "tools.usps.com" but not "fakeusps.com", which ends in "usps.com" without the dot.
     */
    private fun officialOnly(t: String) = linkDomains(t).let { d ->
        d.isNotEmpty() && d.all { host -> OFFICIAL_DOMAINS.any { host == it || host.endsWith(".$it") } }
    }
    /** Any linked domain that is not on the official list (nor a subdomain of an official one). */
    private fun unofficialLink(t: String): Boolean =
        linkDomains(t).any { host -> OFFICIAL_DOMAINS.none { host == it || host.endsWith(".$it") } }

    /**
     * True when a code text arrives at [codeAt] inside a call [callStart, callEnd] from a
     * non-contact, and the call lasts at least [minCallMs].
     */
    fun codeDuringCall(codeAt: Long, callStart: Long, callEnd: Long, callerIsContact: Boolean,
                       minCallMs: Long = 180_000): Boolean {
        if (callerIsContact) return false
        // A call whose end comes before its start gives a negative length and is rejected here.
        val length = callEnd - callStart
        // With the default, a call must last at least 180000 ms (3 minutes).
        if (length < minCallMs) return false
        // Both ends are inclusive, so a code that arrives exactly at callEnd still counts.
        return codeAt in callStart..callEnd
    }
}
