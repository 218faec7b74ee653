/*
 * Stand-in for the Android keystore ("AndroidKeyStore"), which Robolectric does not have.
 * A JCA provider under the same name: an in-memory KeyStore, and EC key-pair and AES key
 * generation from KeyGenParameterSpec. Keys live only as long as the process. Tests and the
 * start install it.
 */
package com.renmerel.phoneclone.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(p: Any?) = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", EcGenerator::class.java.name, null, null) {
            override fun newInstance(p: Any?) = EcGenerator()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
            override fun newInstance(p: Any?) = AesGenerator()
        })
    }

    /** The public half of a key pair, as the keystore hands it out. */
    class PublicCert(private val pub: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = pub.encoded
        /**
         * verify throws here, while Android's keystore gives a generated pair a self-signed
         * certificate that can be verified.
         */
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "stand-in certificate for $pub"
        override fun getPublicKey() = pub
    }

    class Store : KeyStoreSpi() {
        /**
         * A pair's private key is a plain software key whose bytes can be read, unlike Android
         * keystore keys, which do not export their material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is KeyPair -> e.private
            is SecretKey -> e
            else -> null
        }
        override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyPair)?.let { PublicCert(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * This gives the time of the call, not the time the entry was made, which Android's
         * keystore reports.
         */
        override fun engineGetCreationDate(alias: String) = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generators")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generators")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            // Purposes, digests and authentication rules in the spec are ignored, so the keys work
            // for any use; Android's keystore refuses uses outside them.
            val kp = KeyPairGenerator.getInstance("EC")
                .apply { initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            entries[s.keystoreAlias] = kp
            return kp
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            // An unset size gives 256 bits; Android's AES key generator defaults to 128.
            val bits = if (s.keySize > 0) s.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entries[s.keystoreAlias] = key
            return key
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Any>()

        /** Installs the provider with an empty store, as on a fresh device. */
        fun install() {
            entries.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
