/*
 * Wraps one Android SharedPreferences file so that callers use plain keys and values while the
 * file holds hashed keys and encrypted strings. Each typed getter hashes the key through
 * KeyHasher, reads the stored string, decrypts it with a key derived from the Context and parses
 * it back. Each typed put on EncryptedEditor turns the value into text, encrypts it and stages it
 * under the hashed key. Writes collect in one underlying editor per edit() call and reach the file
 * only on commit or apply. Listeners and getAll see the stored hashed keys, not the caller's keys.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.log.Dispatcher;
import app.log.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences wrapper that stores hashed keys and encrypted values.
 * Keys are hashed with SHA-256 and encoded via Dispatcher.mainThread.
 * Preference filename: "{mapName}_1"
 * - Decryption happens on *READ*
 * - Encryption happens on *WRITE*
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
final public class EncryptedPreferences implements SharedPreferences {

    // Gates the debug logging in the editor; while false, plain keys and values are not logged.
    private final static boolean debugEnabled = false;

    // Shared and stateless: the same key always hashes to the same stored key, which is what lets
    // reads, contains and remove find what a put wrote.
    public static final KeyHasher keyHasher = new KeyHasher();
    // Kept so that encrypt and decrypt can derive the cipher key from it on every call; no key is
    // cached here.
    private final Context context;
    private final SharedPreferences prefs;

    public EncryptedPreferences(final @NonNull Context ctx, final @NonNull String mapName, final int mode) {
        this.context = ctx;
        this.prefs = ctx.getSharedPreferences(mapName + "_1", mode);
    }

    // #################################################################################################################
    // Editor
    // #################################################################################################################

    /**
     * Edit the preferences with encryption.
     */
    @Override
    public SharedPreferences.Editor edit() {
        // Each call returns a fresh editor with its own underlying editor, so puts made on two
        // editors are staged and committed separately.
        return new EncryptedEditor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        // Listeners are registered on the underlying file, so they are called with the hashed key,
        // not the key the caller put.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // #################################################################################################################
    // KeyValuePairs
    // #################################################################################################################

    @Override
    public Map<String, ?> getAll() {
        // Every value comes back as a decrypted String, whatever type was put: a putInt(k, 42)
        // entry shows up as "42".
        final Map<String, String> _map = new LinkedHashMap<>();
        try {
            final Map<String, ?> _prefs = this.prefs.getAll();
            for (final Map.Entry<String, ?> entry : _prefs.entrySet()) {
                final String key = entry.getKey();
                final Object val = entry.getValue();

                // Stored keys are already hashed and cannot be turned back, so they are returned
                // as stored, the form change listeners receive too.
                if (val == null) {
                    _map.put(key, null);
                } else {
                    final String value = decrypt(val.toString());
                    _map.put(key, value);
                }
            }
        } catch (final Throwable t) {
            // Any failure ends the loop; the entries gathered before it are still returned after
            // the warning.
            Logger.instance.warn(t, "getAll failed");
        }
        return _map;
    }

    @Override
    public boolean getBoolean(final String key, final boolean dflt) {
        // getRawString hashes the key; a missing entry yields null and so the default.
        final String obfuscated = getRawString(key);
        if (obfuscated == null) {
            return dflt;
        } else {
            final String value = decrypt(obfuscated);
            // parseBoolean does not throw: any decrypted text other than "true", in any letter
            // case, gives false.
            return value != null ? Boolean.parseBoolean(value) : dflt;
        }
    }

    @Override
    public float getFloat(final String key, final float dflt) {
        final String obfuscated = getRawString(key);
        if (obfuscated == null) {
            return dflt;
        } else {
            final String value = decrypt(obfuscated);
            return value != null ? Float.parseFloat(value) : dflt;
        }
    }

    @Override
    public int getInt(final String key, final int dflt) {
        final String obfuscated = getRawString(key);
        if (obfuscated == null) {
            return dflt;
        } else {
            final String value = decrypt(obfuscated);
            // Integer.parseInt throws NumberFormatException when the decrypted text is not an int,
            // such as "true" from putBoolean or "3.5" from putFloat; nothing here catches it, so
            // it reaches the caller.
            return value != null ? Integer.parseInt(value) : dflt;
        }
    }

    @Override
    public long getLong(final String key, final long dflt) {
        final String obfuscated = getRawString(key);
        if (obfuscated == null) {
            return dflt;
        } else {
            final String value = decrypt(obfuscated);
            return value != null ? Long.parseLong(value) : dflt;
        }
    }

    @Override
    public String getString(final @NonNull String key, final String dflt) {
        final String obfuscated = getRawString(key);
        if (obfuscated == null) {
            return dflt;
        } else {
            final String value = decrypt(obfuscated);
            // A null from decrypt falls back to the default, the same as a missing entry.
            return value != null ? value : dflt;
        }
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> dflt) {
        // String sets are stored under the hashed key as a set of separately encrypted strings, so
        // they are read with getStringSet rather than through getRawString.
        final Set<String> values = prefs.getStringSet(keyHasher.hash(key), null);
        if (values == null) {
            return dflt;
        }
        try {
            final Set<String> decrypted = new LinkedHashSet<>();
            for (final String s : values) {
                // Order follows the stored set's iteration; two elements that decrypt to the same
                // text collapse into one.
                decrypted.add(decrypt(s));
            }
            return decrypted;
        } catch (final Throwable t) {
            // One failing element discards the whole result, and the default is returned instead.
            Logger.instance.warn(t, "getStringSet failed: %s", key);
        }
        return dflt;
    }

    @Override
    public boolean contains(final String key) {
        return prefs.contains(keyHasher.hash(key));
    }

    // #################################################################################################################
    // Internal Encryption
    // #################################################################################################################

    public final String getRawString(final String key) {
        // Returns the value still encrypted; SharedPreferences.getString throws ClassCastException
        // when the entry under the hashed key is a string set.
        return prefs.getString(keyHasher.hash(key), null);
    }

    public final boolean isEmpty() {
        // Counts raw entries in the file, so this is true only when the file holds nothing at all.
        return prefs.getAll().isEmpty();
    }

    private String encrypt(final String raw) {
        // The key is derived anew from the Context on each call, which for a string set means once
        // per element.
        return SecurePrefs.PrefsHelper.encrypt(raw, SecurePrefs.PrefsHelper.deriveKey(this.context));
    }

    public final String decrypt(final String obfuscated) {
        return SecurePrefs.PrefsHelper.decrypt(obfuscated, SecurePrefs.PrefsHelper.deriveKey(this.context));
    }

    // #################################################################################################################
    // #################################################################################################################
    // EDITOR
    // #################################################################################################################
    // #################################################################################################################

    @SuppressWarnings("unused")
    public final class EncryptedEditor implements SharedPreferences.Editor {
        /**
         * Created once with this editor; every put, remove and clear goes into this single batch
         * until commit or apply.
         */
        private final SharedPreferences.Editor delegate = prefs.edit();

        @Override
        @NonNull
        public Editor putBoolean(final @NonNull String key, final boolean value) {
            // Typed values are stored as their String.valueOf text, so true becomes "true" and
            // getBoolean later parses that text back.
            putEncryptedString(key, String.valueOf(value));
            return this;
        }

        @Override
        @NonNull
        public Editor putFloat(final @NonNull String key, final float value) {
            putEncryptedString(key, String.valueOf(value));
            return this;
        }

        @Override
        @NonNull
        public Editor putInt(final @NonNull String key, final int value) {
            putEncryptedString(key, String.valueOf(value));
            return this;
        }

        @Override
        @NonNull
        public Editor putLong(final @NonNull String key, final long value) {
            putEncryptedString(key, String.valueOf(value));
            return this;
        }

        @Override
        @NonNull
        public Editor putString(final @NonNull String key, final String value) {
            putEncryptedString(key, value);
            return this;
        }

        @Override
        @NonNull
        public Editor putStringSet(final @NonNull String key, final Set<String> values) {
            // Each element is encrypted on its own, and the stored set holds one entry per
            // distinct encrypted string.
            final String _key = keyHasher.hash(key);

            final Set<String> encryptedValues;
            if (values != null) {
                encryptedValues = new LinkedHashSet<>();
                for (final String value : values) {
                    encryptedValues.add(EncryptedPreferences.this.encrypt(value));
                }
            } else {
                encryptedValues = null;
            }

            if (debugEnabled) {
                Logger.instance.debug("put <%s>: %s, %s -> %s, %s",
                        values != null ? values.getClass().getSimpleName() : null, key, values, _key, encryptedValues);
            }
            // A null set is passed to the underlying editor as null rather than encrypted.
            delegate.putStringSet(_key, encryptedValues);

            return this;
        }

        @Override
        @NonNull
        public Editor remove(final @NonNull String key) {
            // Hashing with the same KeyHasher as the puts is what makes remove hit the entry that
            // a put wrote.
            final String _key = keyHasher.hash(key);
            delegate.remove(_key);
            return this;
        }

        @Override
        @NonNull
        public Editor clear() {
            // Clears every entry in the underlying file once committed or applied, not only
            // entries written through this class.
            delegate.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // Passes back the underlying result, true once the staged changes are written.
            return delegate.commit();
        }

        @Override
        public void apply() {
            delegate.apply();
        }

        public final void putEncryptedString(final @NonNull String key, final String value) {
            final String _key = keyHasher.hash(key);
            final String _value;
            if (value != null) {
                // Only non-null values are encrypted; a null value goes to the underlying
                // putString as null.
                _value = encrypt(value);
            } else {
                _value = null;
            }

            if (debugEnabled) {
                Logger.instance.debug("put <%s>: %s, %s -> %s, %s",
                        value != null ? value.getClass().getSimpleName() : null, key, value, _key, _value);
            }
            delegate.putString(_key, _value);
        }
    }

    // #################################################################################################################
    // #################################################################################################################
    // KEY HASHING
    // #################################################################################################################
    // #################################################################################################################

    /**
     * Key hasher: SHA-256 digest of the key, encoded via Dispatcher.mainThread.
     * Falls back to the plain key if hashing fails.
     */
    public static final class KeyHasher {
        public final String hash(final String value) {
            if (value == null) {
                return null;
            }
            try {
                // A new MessageDigest on each call keeps hash usable from several threads at once,
                // since a digest instance carries state between update and digest.
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(value.getBytes(StandardCharsets.UTF_8));
                // The 32-byte digest is decoded as UTF-8 text, and that text is then encoded by
                // Dispatcher.mainThread to form the stored key.
                return Dispatcher.mainThread.encode(new String(digest.digest(), StandardCharsets.UTF_8));
            } catch (final Throwable t) {
                Logger.instance.warn(t, "hash key failed: %s", value);
                return value;
            }
        }
    }
}
