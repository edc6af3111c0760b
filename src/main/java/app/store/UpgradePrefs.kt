/*
 * Each name is stored under "up_" plus the URL-safe Base64 of its SHA-256 hash, and each value as
 * Base64 of a random 12-byte IV followed by the AES-GCM ciphertext and tag. Typed getters parse
 * the decrypted text and fall back to the default. The Editor writes ints and longs as decimal
 * text through putString, and nothing reaches storage until apply or commit.
 */
package app.store

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Preferences whose values are stored encrypted (AES-GCM, keyed by [secret]) inside [prefs], so a
 * purchase token or a reward date can't be read or edited by hand; a value that doesn't decrypt
 * reads as missing.
 */
class UpgradePrefs(context: Context, private val prefs: SharedPreferences, secret: String) {
    /**
     * The AES-128 key is the first 16 bytes of SHA-256 over the package name plus secret, so
     * another package or secret makes every stored value read as missing.
     */
    private val key = SecretKeySpec(sha256(context.packageName + secret).copyOf(16), "AES")

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

    private fun prefKey(name: String) = "up_" + Base64.encodeToString(sha256(name), Base64.NO_WRAP or Base64.URL_SAFE)

    private fun encrypt(value: String): String {
        // GCM must not reuse an IV under one key, so every write draws a fresh random one.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(name: String): String? = try {
        prefs.getString(prefKey(name), null)?.let {
            val data = Base64.decode(it, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Bytes 0 to 11 are the IV and the rest is ciphertext with its 128-bit tag; any edited
            // byte fails the tag check and lands in the catch.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
            String(cipher.doFinal(data, 12, data.size - 12))
        }
    } catch (e: Exception) {
        // An absent entry, bad Base64, an array too short, a wrong key or a failed tag all give
        // null here.
        null
    }

    fun getString(name: String, defValue: String?): String? = decrypt(name) ?: defValue

    /**
     * A stored "42" reads as 42; "4.2" or an absent value gives defValue.
     */
    fun getInt(name: String, defValue: Int): Int = decrypt(name)?.toIntOrNull() ?: defValue

    fun getLong(name: String, defValue: Long): Long = decrypt(name)?.toLongOrNull() ?: defValue

    fun edit() = Editor(prefs.edit())

    inner class Editor(private val editor: SharedPreferences.Editor) {
        fun putString(name: String, value: String): Editor {
            editor.putString(prefKey(name), encrypt(value))
            return this
        }

        fun putInt(name: String, value: Int) = putString(name, value.toString())

        fun putLong(name: String, value: Long) = putString(name, value.toString())

        fun remove(name: String): Editor {
            editor.remove(prefKey(name))
            return this
        }

        fun apply() = editor.apply()

        @SuppressLint("ApplySharedPref")
        fun commit() = editor.commit()
    }
}
