/*
 * Keeps two separate geofence collections in encrypted shared preferences: a JSON array string
 * under "geofences" for the loaded list, and a string set under "registered_geofences" with one
 * JSON object string per registered geofence. loadGeofences first moves a legacy JSON file from
 * the app files directory into the "geofences" key, then parses that key; saveGeofences overwrites
 * it. addGeofence and removeGeofence read the registered set, change it and write the whole set
 * back, while clearRegisteredGeofences empties it. Entries that fail to parse are logged and
 * skipped, so the other entries still load.
 */
package app.geofence;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import android.content.Context;
import android.content.SharedPreferences;

import app.log.Logger;
import app.prefs.SecurePrefs;


import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeofenceStorage {
    public final Context context;

    public GeofenceStorage(Context context) {
        this.context = context;
    }

    /**
     * Returns null only when the stored string is not a valid JSON array; a failed migration is
     * logged and loading carries on.
     */
    public final ArrayList loadGeofences() {
        // Move geofences stored in the old file into the preferences
        try {
            File filesDir = this.context.getFilesDir();
            File file = new File(filesDir, "minevel_geofences.json");
            if (file.exists()) {
                String readText = FilesKt.readText(file, Charsets.UTF_8);
                Logger.writer.debug("migrate legacy file: %s", readText);
                // The legacy text is copied as is and replaces any existing value, so a leftover
                // file wins over the preferences; if deletion fails, the next call migrates the
                // file again.
                getPreferences().edit().putString("geofences", readText).apply();
                if (file.delete()) {
                    Logger.writer.debug("delete legacy file success");
                } else {
                    Logger.writer.debug("delete legacy file failed");
                }
            }
        } catch (Throwable th) {
            Logger.writer.debugError(th, "migrate legacy file failed");
        }
        try {
            ArrayList geofences = new ArrayList();
            // Defaulting to an empty array string makes a never-written key parse to zero
            // geofences instead of throwing.
            String storedJson = getPreferences().getString("geofences", new JSONArray().toString());
            JSONArray jsonArray = new JSONArray(storedJson);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // getJSONObject throws for an element that is not an object, which is skipped with
                // a warning; missing or mistyped fields inside an object are caught just below, so
                // one bad entry drops only itself.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CircularGeofence circularGeofence = null;
                    try {
                        int id = jsonObject.getInt("id");
                        String name = jsonObject.getString("name");
                        double latitude = jsonObject.getDouble("latitude");
                        double longitude = jsonObject.getDouble("longitude");
                        circularGeofence = new CircularGeofence(id, name, latitude, longitude, jsonObject.getInt("radius"));
                    } catch (Throwable th) {
                        Logger.writer.debugError(th, "convert CircularGeofence failed: %s", jsonObject);
                    }
                    if (circularGeofence != null) {
                        geofences.add(circularGeofence);
                    }
                } catch (JSONException e) {
                    Logger.writer.warn("An exception occurred converting string to geofence");
                }
            }
            Logger.writer.debug("Finish loading geofences: " + geofences.size());
            return geofences;
        } catch (Exception e) {
            Logger.writer.error(e, "An exception occurred while loading geofencing data");
            return null;
        }
    }

    public final void addGeofence(CircularGeofence circularGeofence) {
        // Duplicates are decided by CircularGeofence's equals and hashCode, so adding an equal
        // geofence leaves the set unchanged, yet the set is still written back.
        Set geofences = CollectionsKt.toMutableSet(getRegisteredGeofences());
        geofences.add(circularGeofence);
        SharedPreferences.Editor edit = getPreferences().edit();
        ArrayList entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(geofences, 10));
        Iterator it = geofences.iterator();
        while (it.hasNext()) {
            entries.add(((CircularGeofence) it.next()).toJson().toString());
        }
        // Each geofence is stored as its own JSON object string, the form getRegisteredGeofences
        // parses back.
        edit.putStringSet("registered_geofences", CollectionsKt.toSet(entries)).apply();
        Logger.writer.debug("add registered geofence: %s", circularGeofence);
    }

    /**
     * Overwrites the whole "geofences" array; if serializing throws, nothing has been written yet,
     * so the previous value stays.
     */
    public final void saveGeofences(List geofences) {
        try {
            JSONArray jsonArray = new JSONArray();
            Iterator it = geofences.iterator();
            while (it.hasNext()) {
                jsonArray.put(((CircularGeofence) it.next()).toJson());
            }
            String json = jsonArray.toString();
            getPreferences().edit().putString("geofences", json).apply();
            Logger.writer.debug("Geofence data have been stored: %s", json);
        } catch (Exception e) {
            Logger.writer.error(e, "An exception occurred while saving geofencing data");
        }
    }

    /**
     * Opens the encrypted preferences named GeofenceStorage in private mode (0) on every call;
     * every read and write in this class goes through it.
     */
    public final SharedPreferences getPreferences() {
        return SecurePrefs.getEncryptedPrefs(this.context, "GeofenceStorage", 0);
    }

    public final void removeGeofence(CircularGeofence geofence) {
        Set geofences = CollectionsKt.toMutableSet(getRegisteredGeofences());
        // Only an entry equal to the argument is dropped; removing an unknown geofence writes the
        // same set back.
        geofences.remove(geofence);
        SharedPreferences.Editor edit = getPreferences().edit();
        ArrayList entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(geofences, 10));
        Iterator it = geofences.iterator();
        while (it.hasNext()) {
            entries.add(((CircularGeofence) it.next()).toJson().toString());
        }
        edit.putStringSet("registered_geofences", CollectionsKt.toSet(entries)).apply();
        Logger.writer.debug("remove registered geofence: %s", geofence);
    }

    public final Set getRegisteredGeofences() {
        // An absent key yields the empty default, which gives an empty result.
        Set<String> stringSet = getPreferences().getStringSet("registered_geofences", SetsKt.emptySet());
        if (stringSet != null) {
            Collection geofences = new ArrayList();
            for (String json : stringSet) {
                CircularGeofence circularGeofence = null;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    try {
                        int id = jsonObject.getInt("id");
                        String name = jsonObject.getString("name");
                        double latitude = jsonObject.getDouble("latitude");
                        double longitude = jsonObject.getDouble("longitude");
                        int radius = jsonObject.getInt("radius");
                        circularGeofence = new CircularGeofence(id, name, latitude, longitude, radius);
                    } catch (Throwable th) {
                        Logger.writer.debugError(th, "convert CircularGeofence failed: %s", jsonObject);
                    }
                } catch (Throwable th) {
                    Logger.writer.debugError(th, "convert CircularGeofence failed: %s", json);
                }
                if (circularGeofence != null) {
                    geofences.add(circularGeofence);
                }
            }
            // Converting to a set merges strings that parse to equal geofences, for example two
            // strings with the same fields in a different key order.
            Set result = CollectionsKt.toSet(geofences);
            if (result != null) {
                return result;
            }
        }
        return SetsKt.emptySet();
    }

    public final void clearRegisteredGeofences() {
        // Writes an empty set rather than removing the key; the "geofences" list is left as it is.
        getPreferences().edit().putStringSet("registered_geofences", SetsKt.emptySet()).apply();
        Logger.writer.debug("remove all registered geofences");
    }
}
