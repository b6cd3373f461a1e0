/*
 * Builds encrypted SharedPreferences per preference name and moves plaintext entries into the
 * encrypted store the first time each name is requested in a process. getEncryptedPrefs checks a
 * persisted done flag in the plain file. If the flag is unset, it either hands off to a registered
 * PrefsMigration when encrypted data already exists, or copies every plain entry through putValue
 * into an EncryptedPreferences editor and then sets the flag. Separate helpers derive a 16-byte
 * key from the package name and do AES-GCM encryption and decryption to a Base64 "ciphertext:iv"
 * string, returning null on failure.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.log.Logger
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException

abstract class SecurePrefs {
    companion object PrefsHelper {
        /**
         * Set through setMigrationListener; while it is null, the hand-off branch in
         * getEncryptedPrefs does nothing.
         */
        private var migrationListener: PrefsMigration? = null
        private val migratedNames = mutableSetOf<String>()
        /**
         * Held in memory only, so after a process restart the check runs again and the persisted
         * flag decides.
         */
        private val checkedNames = mutableSetOf<String>()

        fun deriveKey(context: Context): ByteArray {
            // The seed is the decimal text of the package name's String hash, for example "-42"
            // for a hash of -42. MD5 gives 16 bytes, an AES-128 key length, and copyOf(16) keeps
            // exactly that.
            val seed = context.packageName.hashCode().toString()

            return try {
                val md = MessageDigest.getInstance("MD5")
                md.digest(seed.toByteArray()).copyOf(16)
            } catch (e: Throwable) {
                // An Int's decimal text has at most 11 characters, so padding to 16 yields exactly
                // 16 ASCII bytes, still an AES-128 key length.
                Logger.logError(e, "generate failed")
                // Left-pad the seed's hash to at least 16 characters
                "%16s".format(seed.hashCode().toString())
                    .toByteArray()
            }
        }

        fun encrypt(value: String?, key: ByteArray): String? {
            if (value == null) return null
            return try {
                // No IV is supplied in encrypt mode, so the cipher generates one, which the next
                // line reads back so it can be stored with the output.
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
                val encryptedIV = cipher.iv
                val encryptedData = cipher.doFinal(value.toByteArray())
                // The result is "Base64(ciphertext with tag):Base64(IV)". ':' is outside the
                // Base64 alphabet, so decrypt can split on it. The newlines that Base64.DEFAULT
                // inserts are accepted by Base64.decode.
                Base64.encodeToString(encryptedData, Base64.DEFAULT) + ":" +
                        Base64.encodeToString(encryptedIV, Base64.DEFAULT)
            } catch (e: Throwable) {
                // Any failure, such as a key that is not 16, 24 or 32 bytes, becomes null, so
                // callers cannot tell it apart from a null input.
                Logger.logError(e, "encrypt failed")
                null
            }
        }

        fun decrypt(value: String?, key: ByteArray): String? {
            if (value == null) return null
            return try {
                // Expects the format encrypt writes; without a ':' the parts[1] access throws and
                // the catch returns null.
                val parts = value.split(":")
                val encryptedData = Base64.decode(parts[0], Base64.DEFAULT)
                val encryptedIV = Base64.decode(parts[1], Base64.DEFAULT)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    GCMParameterSpec(128, encryptedIV)
                )
                // With a wrong key or altered data, GCM authentication fails here and the catch
                // returns null instead of throwing.
                val decryptedData = cipher.doFinal(encryptedData)
                // Decodes as UTF-8, the same charset toByteArray used in encrypt.
                String(decryptedData)
            } catch (e: Throwable) {
                Logger.logError(e, "decrypt failed")
                null
            }
        }

        @JvmStatic
        @Synchronized
        fun getEncryptedPrefs(context: Context, prefsName: String, mode: Int = 0): SharedPreferences {
            // Falls back to the given context when applicationContext is null.
            val appContext = context.applicationContext ?: context

            // migrate or recover once per preference name
            if (!checkedNames.contains(prefsName)) {
                if (isMigrationDone(context, prefsName, mode))
                    Logger.log("migrate or recovery has been done [%s]", prefsName)
                else {
                    try {
                        // When the encrypted store already holds data, plaintext copying is
                        // skipped and the listener decides what to do; this branch sets no done
                        // flag itself.
                        if (hasEncryptedData(context, prefsName, mode)) {
                            migrationListener?.migrate(context, prefsName, mode)
                        } else {
                            migrate(context, prefsName, mode)
                        }
                    } catch (e: Throwable) {
                        // Failures are only logged; the name is still marked checked below, so
                        // there is no retry until the process restarts.
                        Logger.logWarning(e, "migrate or recover failed: %s", prefsName)
                    }
                }
                checkedNames += prefsName
            }

            // A new EncryptedPreferences is built on every call, whether or not migration ran.
            return EncryptedPreferences(appContext, prefsName, mode)
        }

        // === migrate below

        private fun hasEncryptedData(context: Context, prefsName: String, mode: Int): Boolean {
            val encryptedPrefs = EncryptedPreferences(context, prefsName, mode)
            // Only emptiness matters here; the store is opened on the caller's context.
            return !encryptedPrefs.isEmpty()
        }

        private fun isMigrationDone(context: Context, prefsName: String, mode: Int): Boolean {
            val prefs = context.getSharedPreferences(prefsName, mode)
            // The flag lives in the plain file of the same name, so it sits beside any plaintext
            // entries.
            return prefs.getBoolean("migrate_or_recover_done", false)
        }

        fun setMigrationDone(context: Context, prefsName: String, mode: Int) {
            Logger.log("set recover or migration done: %s", prefsName)
            // migrate done
            val ps = context.getSharedPreferences(prefsName, mode)
            ps.edit().putBoolean("migrate_or_recover_done", true).apply()
        }

        private fun migrate(
            context: Context,
            prefsName: String,
            mode: Int,
        ) {
            // encrypt data by data type
            val allMap = context.getSharedPreferences(prefsName, mode).all
            // Nothing to copy, but the flag is still set so later calls skip this work.
            if (allMap.isEmpty()) {
                Logger.log("no preference for migration: %s", prefsName)
                setMigrationDone(context, prefsName, mode)
                return
            }
            Logger.log("start migration: %s", prefsName)
            val encPrefs = EncryptedPreferences(context, prefsName, mode)
            // One editor and a single apply, so all copied entries are committed together,
            // asynchronously.
            with (encPrefs.edit()) {
                for ((key, value) in allMap) {
                    putValue(key, value)
                }
                apply()
            }

            // The flag is set after apply is queued; the plaintext entries themselves are left in
            // place.
            setMigrationDone(context, prefsName, mode)
            Logger.log("finish migration: %s", prefsName)
        }

        fun SharedPreferences.Editor.putValue(key: String, value: Any?) {
            // Each branch calls the Editor put method that matches the value's runtime type.
            when (value) {
                is Boolean -> {
                    putBoolean(key, value)
                    Logger.log("put boolean: %s", key)
                }

                is Int -> {
                    putInt(key, value)
                    Logger.log("put int: %s", key)
                }

                is Long -> {
                    putLong(key, value)
                    Logger.log("put long: %s", key)
                }

                is Float -> {
                    putFloat(key, value)
                    Logger.log("put float: %s", key)
                }

                is String -> {
                    putString(key, value)
                    Logger.log("put string: %s", key)
                }

                is Set<*> -> {
                    try {
                        // The cast is unchecked because of erasure, so element types are not
                        // verified here; the catch covers only what putStringSet itself throws.
                        @Suppress("UNCHECKED_CAST")
                        putStringSet(key, value as Set<String>)
                        Logger.log("put string set: %s", key)
                    } catch (e: Throwable) {
                        Logger.logError(e, "put string set failed: %s", key)
                    }
                }

                else -> {
                    // Covers null and unsupported types: null is written as a null string, and
                    // anything else is written as its toString text.
                    putString(key, value?.toString())
                    Logger.log("put string (fallback): %s", key)
                }
            }
        }

        fun getAppContext(context: Context, prefsName: String, mode: Int): Context {
            // Same fallback as in getEncryptedPrefs.
            return context.applicationContext ?: context
        }

        internal fun getMigrationListener() = migrationListener

        internal fun setMigrationListener(listener: PrefsMigration?) {
            // Affects only migrations that start after this call.
            migrationListener = listener
        }
    }

    /**
     * Called when encrypted data exists but the done flag is unset. A thrown JSONException, like
     * any Throwable, is caught and logged by getEncryptedPrefs.
     */
    interface PrefsMigration {
        @Throws(JSONException::class)
        fun migrate(context: Context, prefsName: String, mode: Int)
    }
}
