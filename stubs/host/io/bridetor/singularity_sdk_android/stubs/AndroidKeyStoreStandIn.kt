package io.bridetor.singularity_sdk_android.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the device's `AndroidKeyStore`, which a JVM does not have: a JCA provider under that
 * name whose key store keeps its keys in memory. It offers only what androidx.security's encrypted
 * preferences and tink ask of it (as the Coinbase wallet SDK uses them): a key store that finds,
 * lists and deletes keys by alias, and an AES key generator that takes a KeyGenParameterSpec and
 * stores the key under the spec's alias. The keys are plain AES keys, used by the JVM's own cipher.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the device's key store") {

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, Key>()

        /** Registers the provider, as a host's set-up does; again only when another one is in place. */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass != AndroidKeyStoreStandIn::class.java) {
                Security.removeProvider(NAME)
                Security.addProvider(AndroidKeyStoreStandIn())
            }
        }
    }

    /** Finds and deletes keys by alias; the members that nothing asks of it refuse. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()
        override fun engineGetCertificate(alias: String): Certificate = unsupported()
        override fun engineGetCreationDate(alias: String): Date = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not kept by the stand-in")
    }

    /** Makes an AES key of the spec's size and keeps it under the spec's alias. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom) = needsSpec()
        override fun engineInit(keySize: Int, random: SecureRandom) = needsSpec()
        private fun needsSpec(): Nothing = throw UnsupportedOperationException("the key store needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val bytes = ByteArray(spec.keySize / 8).also { random.nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }
}
