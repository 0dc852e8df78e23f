/*
 * Stores strings in the private preferences file "VkPref", encrypting both keys and values with
 * AES under a key made from the SHA-256 hash of a fixed passphrase. Keys go through an ECB cipher,
 * which maps the same plain key to the same stored key every time, so lookups work. Values go
 * through a CBC cipher with a fixed IV, and both results are kept as Base64 without line wraps.
 * The constructor creates the three ciphers before initializing them, and every later call reuses
 * those instances. Cipher and encoding failures surface as SecurePreferencesException.
 */
package air.stellio.player.Helpers

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * SecurePreferences is a wrapper around shared preferences that automatically encrypts and decrypts values using the
 * AES/CBC/PKCS5Padding cipher. Keys are encrypted with AES/ECB/PKCS5Padding.
 *
 * The class simply gets can puts Strings into the shared preferences. Conversions for other object types are left to the
 * caller.
 *
 * SecurePreferences will throw a SecurePreferencesException if there are any irrecoverable security events.
 *
 */

class SecurePreferences @Throws(SecurePreferencesException::class) constructor(context: Context) {

    private val prefs: SharedPreferences
    private val encryptCipher: Cipher
    private val decryptCipher: Cipher
    private val keyCipher: Cipher
    /**
     * Set to true in init, so encryptKey always encrypts.
     */
    private val encrypted: Boolean


    init {
        try {
            encryptCipher = Cipher.getInstance(cbcTransformation)
            decryptCipher = Cipher.getInstance(cbcTransformation)
            keyCipher = Cipher.getInstance(ecbTransformation)
            // Must run after all three ciphers exist, because it reads encryptCipher's block size
            // and initializes each one.
            initCiphers("secret")
            prefs = context.getSharedPreferences("VkPref", Context.MODE_PRIVATE)
            encrypted = true
        } catch (e: GeneralSecurityException) {
            throw SecurePreferencesException(e)
        } catch (e: UnsupportedEncodingException) {
            throw SecurePreferencesException(e)
        }
    }

    fun put(key: String, value: String?) {
        val prefsKey = encryptKey(key)

        // A null value deletes the entry rather than storing anything.
        if (value == null) {
            removeValue(prefsKey)
        } else {
            try {
                putEncrypted(prefsKey, value)
            } catch (e: SecurePreferencesException) {
                // If encryption fails, the old entry is dropped, so get returns null instead of a
                // stale value.
                removeValue(prefsKey)
            }

        }
    }

    operator fun get(key: String): String? {
        var value: String? = null
        val prefsKey = encryptKey(key)
        // A missing key returns null without any decryption attempt.
        if (prefs.contains(prefsKey)) {
            val securedEncodedValue = prefs.getString(prefsKey, null)
            try {
                value = decryptValue(securedEncodedValue)
            } catch (e: SecurePreferencesException) {
                // An entry that cannot be decrypted is logged and deleted, so the next get simply
                // returns null.
                AppLogger.logException(e)
                // something has gone wrong with the reading/decrypting process - no way to recover
                removeValue(prefsKey)
            }

        }
        return value
    }

    fun remove(key: String) {
        removeValue(encryptKey(key))
    }

    private fun removeValue(prefsKey: String) {
        prefs.edit().remove(prefsKey).apply()
    }

    @Throws(SecurePreferencesException::class)
    private fun putEncrypted(prefsKey: String, value: String) {
        val secured = encrypt(value, encryptCipher)
        prefs.edit().putString(prefsKey, secured).apply()
    }

    private fun decryptValue(securedEncodedValue: String?): String? {
        return decrypt(securedEncodedValue, decryptCipher)
    }

    private fun encryptKey(key: String): String {
        return if (encrypted) {
            encrypt(key, keyCipher)
        } else key
    }

    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class,
            InvalidKeyException::class, InvalidAlgorithmParameterException::class)
    protected fun initCiphers(secureKey: String) {
        // Encrypt and decrypt ciphers share one IV and one key, which is what lets decryptCipher
        // reverse encryptCipher.
        val ivSpec = CryptoUtils.createIv("fldsjfodasjifudslfjdsaofshaufihadsf", encryptCipher)
        val secretKey = CryptoUtils.createKey(secureKey)
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
        // ECB takes no IV, so the key cipher is initialized with the key alone.
        keyCipher.init(Cipher.ENCRYPT_MODE, secretKey)
    }

    protected fun decrypt(securedEncodedValue: String?, cipher: Cipher): String? {
        // Decoding must use the same NO_WRAP flag that encrypt used.
        val securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP)
        // Bad padding or a wrong block length becomes SecurePreferencesException, which get
        // catches.
        val value = CryptoUtils.doCipher(cipher, securedValue)

        if (value != null) {
            try {
                return String(value, Charset.defaultCharset())
            } catch (e: UnsupportedEncodingException) {
                throw SecurePreferencesException(e)
            }
        }
        return null
    }

    @Throws(SecurePreferencesException::class)
    protected fun encrypt(value: String, writer: Cipher): String {
        val securedValue: ByteArray?
        try {
            // The plain text is encoded as UTF-8 bytes before ciphering.
            securedValue = CryptoUtils.doCipher(writer, value.toByteArray(Charset.forName(charsetName)))
        } catch (e: UnsupportedEncodingException) {
            throw SecurePreferencesException(e)
        }
        return Base64.encodeToString(securedValue, Base64.NO_WRAP)
    }

    /**
     * Unchecked wrapper, so callers are not forced to catch it; the original error is kept as the
     * cause.
     */
    class SecurePreferencesException internal constructor(e: Throwable) : RuntimeException(e)


    companion object CryptoUtils {
        private var cbcTransformation = "AES/CBC/PKCS5Padding"
        private var ecbTransformation = "AES/ECB/PKCS5Padding"
        private var digestAlgorithm = "SHA-256"
        private var charsetName = "UTF-8"

        @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
        fun createKey(key: String): SecretKeySpec {
            val keyBytes = hash(key)
            // SHA-256 yields 32 bytes, so the derived key is a 256-bit AES key.
            return SecretKeySpec(keyBytes, cbcTransformation)
        }

        @Throws(SecurePreferencesException::class)
        private fun doCipher(cipher: Cipher, bs: ByteArray): ByteArray? {
            try {
                // doFinal returns the cipher to its initialized state, so the same instance serves
                // the next call with the same key and IV.
                return cipher.doFinal(bs)
            } catch (e: Exception) {
                throw SecurePreferencesException(e)
            }
        }

        @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
        protected fun hash(key: String): ByteArray {
            val md = MessageDigest.getInstance(digestAlgorithm)
            md.reset()
            return md.digest(key.toByteArray(Charsets.UTF_8))
        }

        // IV is the first block-size bytes of the given string
        fun createIv(s: String, cipher: Cipher): IvParameterSpec {
            val iv = ByteArray(cipher.blockSize)
            // The source string must give at least blockSize bytes (16 for AES), or arraycopy
            // throws.
            System.arraycopy(s.toByteArray(Charsets.UTF_8), 0, iv, 0, cipher.blockSize)
            return IvParameterSpec(iv)
        }
    }
}
