// Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" holding secret keys in memory, made by its KeyGenerator "AES" from a
// KeyGenParameterSpec (alias and size). A test installs it with Security.addProvider, as the
// device has it built in, and removes it afterwards.
package com.norvomex.talk

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StubAndroidKeyStore : java.security.Provider("AndroidKeyStore", "1.0", "device keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  companion object { val keys = ConcurrentHashMap<String, SecretKey>() }

  class Store : KeyStoreSpi() {
    /**
     * Gives the raw SecretKeySpec, whose getEncoded returns the key bytes; the device's Android
     * Keystore returns a key whose getEncoded is null.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the current time on each call, not the time the key was stored, as the device does.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
      keys[alias] = key as? SecretKey ?: throw KeyStoreException("only secret keys")
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw KeyStoreException("only secret keys")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("only secret keys")
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  }

  class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
    }
    /**
     * Only alias and size are used; purposes, block modes and authentication rules in the spec go
     * unenforced, unlike on the device.
     */
    override fun engineGenerateKey(): SecretKey {
      val s = spec ?: throw IllegalStateException("not initialised")
      val bytes = ByteArray(if (s.keySize > 0) s.keySize / 8 else 32).also { SecureRandom().nextBytes(it) }
      return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
    }
  }
}
