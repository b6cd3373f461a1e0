/*
 * Stores values with an expiry time in a SharedPreferences file and reads them back only while
 * they are unexpired and of the type they were stored with. Each put wraps the value in a JSON
 * record and saves that record's text under the key. The record holds the value, its expiry moment
 * in epoch milliseconds and the simple class name of the value. Each typed getter goes through
 * readJson, which yields null for a missing, null-valued, expired or unparsable record, and the
 * getter then returns its default. A record whose value or type cannot be read as asked makes the
 * getter throw ClassCastException.
 */
package app.log;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.SecurePrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class DealCache {

    public static final Companion companion = new Companion();

    public final SharedPreferences prefs;

    public DealCache(Application application) {
        // All records live in the preferences returned by SecurePrefs.getEncryptedPrefs for this
        // file name, opened private to the app.
        this.prefs = SecurePrefs.getEncryptedPrefs(application, "minevel_cache_storage", Context.MODE_PRIVATE);
    }

    // Put

    public final void put(String key, Object value, int expiresIn) {
        try {
            JSONObject json = new JSONObject();
            // Multiplying by 1000L makes the product a long, so large second counts do not
            // overflow int. With expiresIn 60, the record expires 60000 ms after now. A negative
            // expiresIn makes a record that reads as expired unless expiration is ignored.
            json.put("expireAt", System.currentTimeMillis() + expiresIn * 1000L);
            json.put("value", value);
            // The simple class name, such as Integer for a boxed int, is what the getters later
            // compare against. A null value fails here with NullPointerException, which the catch
            // below does not handle.
            json.put("type", value.getClass().getSimpleName());

            SharedPreferences.Editor prefsEditor = this.prefs.edit();
            prefsEditor.putString(key, json.toString());
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so put returns before the record is on disk.
            prefsEditor.apply();
        } catch (JSONException e) {
            // rethrow itself throws the JSONException unchecked, so callers of put can receive it
            // without a declared throws clause. The throw keyword here only satisfies the
            // compiler.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    // Put

    public final void putBoolean(String key, boolean value, int expiresIn) {
        put(key, value, expiresIn);
    }

    public final void putInt(String key, int value, int expiresIn) {
        put(key, value, expiresIn);
    }

    public final void putJson(String key, JSONObject value, int expiresIn) {
        put(key, value, expiresIn);
    }

    public final void putString(String key, String value, int expiresIn) {
        put(key, value, expiresIn);
    }

    // End Put

    // Get

    public final JSONObject readJson(String key, boolean ignoreExpiration) {
        try {
            String data = prefs.getString(key, null);
            if (data == null) {
                return null;
            }
            JSONObject json = new JSONObject(data);
            // isNull is true both for a missing value field and for JSON null, so either case
            // reads as absent.
            if (json.isNull("value")) {
                return null;
            }
            if (ignoreExpiration) {
                return json;
            }
            long expiresAt = json.getLong("expireAt");
            long now = System.currentTimeMillis();
            // A record is stale only strictly after its expireAt moment, so expireAt equal to now
            // still counts as fresh.
            if (expiresAt < now) {
                return null;
            }
            return json;
        } catch (ClassCastException | JSONException ignored) {
            return null;
        }
    }

    /**
     * Compares the simple class name of the value read back with the name stored at put time. For
     * example, reading an Integer record with getString coerces 5 to the String "5", which fails
     * against "Integer" instead of returning the text.
     */
    public final void checkType(Object value, String expectedType) {
        String actualType = value.getClass().getSimpleName();
        if (!actualType.equals(expectedType)) {
            throw new ClassCastException("Value " + value + " of type " + expectedType + " cannot be converted to " + actualType);
        }
    }

    // Get

    public final Boolean getBoolean(String key) {
        return readBoolean(key, null, false);
    }

    public final Integer getInt(String key) {
        return readInt(key, null, false);
    }

    public final JSONObject getJson(String key, JSONObject defaultValue) {
        return readJsonObject(key, defaultValue, false);
    }

    /**
     * Uses a null default and honours expiration.
     */
    public final String getString(String key) {
        return getString(key, null, false);
    }

    public final String getString(String key, String defaultValue, boolean ignoreExpiration) {
        JSONObject json = readJson(key, ignoreExpiration);
        if (json == null) {
            return defaultValue;
        }
        try {
            String value = json.getString("value");
            String type = json.getString("type");
            checkType(value, type);
            return value;
        } catch (JSONException e) {
            // A value or type field that cannot be read as the requested kind surfaces as
            // ClassCastException, the same failure checkType raises.
            throw new ClassCastException(e.getMessage());
        }
    }

    public final JSONObject readJsonObject(String key, JSONObject defaultValue, boolean ignoreExpiration) {
        JSONObject json = readJson(key, ignoreExpiration);
        if (json == null) {
            return defaultValue;
        }
        try {
            JSONObject value = json.getJSONObject("value");
            String type = json.getString("type");
            checkType(value, type);
            return value;
        } catch (JSONException e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    public final Boolean readBoolean(String key, Boolean defaultValue, boolean ignoreExpiration) {
        JSONObject json = readJson(key, ignoreExpiration);
        if (json == null) {
            return defaultValue;
        }
        try {
            Boolean value = json.getBoolean("value");
            String type = json.getString("type");
            checkType(value, type);
            return value;
        } catch (JSONException e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    public final Integer readInt(String key, Integer defaultValue, boolean ignoreExpiration) {
        JSONObject json = readJson(key, ignoreExpiration);
        if (json == null) {
            return defaultValue;
        }
        try {
            Integer value = json.getInt("value");
            String type = json.getString("type");
            checkType(value, type);
            return value;
        } catch (JSONException e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    // End Get

    // Remove

    public final void remove(String key) {
        // Removing a key that was never stored leaves the preferences unchanged.
        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        prefsEditor.remove(key);
        prefsEditor.apply();
    }

    // End Remove

    public static final class Companion {
        public Companion() {
        }
    }
}
