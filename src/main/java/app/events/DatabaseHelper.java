/*
 * Owns the SQLite file that holds logged events, with one table, minevel_logged_event, and an
 * index on its timestamp. onCreate builds the table from EventSchema. onUpgrade copies rows from
 * versions below 3 into a temp table in the payload layout and then swaps it in, while any other
 * version change goes through recreate and drops every stored row. Names and payloads are written
 * encrypted with a key derived from the kept context, the same way EventStore writes and reads
 * them.
 */
package app.events;

import app.log.Logger;
import app.prefs.SecurePrefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import kotlin.io.CloseableKt;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept apart from the context handed to the superclass because onUpgrade needs it to derive
     * the encryption key for the migrated rows.
     */
    public final Context context;

    private static final String DATABASE_NAME = "minevel_logged_event.db";

    private static final int DATABASE_VERSION = 3;

    public static final Companion companion = new Companion();

    public DatabaseHelper(Context context) {
        super(
                SecurePrefs.PrefsHelper.getAppContext(context, DATABASE_NAME, DATABASE_VERSION),
                DATABASE_NAME,
                null, DATABASE_VERSION
        );
        this.context = context;
    }

    /**
     * Every stored event is lost here; a failing drop is only logged and onCreate still runs.
     * EventStore.handleError calls this on corruption, as do onUpgrade and onDowngrade.
     */
    public final void recreate(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS minevel_logged_event");
        } catch (Throwable e) {
            Logger.writer.error(e, "drop database failed: %s", DATABASE_NAME);
        }
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(EventSchema.createTableSql("minevel_logged_event"));
        // The timestamp index serves the ordering and range filters EventStore uses: timestamp
        // DESC, timestamp >= ? and timestamp < ?.
        db.execSQL("\n    CREATE INDEX IF NOT EXISTS idx_timestamp\n    ON minevel_logged_event (timestamp)\n");
    }

    /**
     * Moves rows of schema versions below 3 into the payload based table; version 2 stored encrypted values.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.writer.log("onUpgrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion);
        // Only a move from below 3 to 3 or above migrates rows: 2 -> 3 copies them, while a later
        // 3 -> 4 would fall to the else branch and drop everything.
        if (oldVersion < 3 && newVersion >= 3) {
            Logger.writer.log("begin database transaction");
            // The copy, drop, rename and index steps commit together. If a step throws, the
            // table is rebuilt empty and the transaction still commits.
            db.beginTransaction();
            try {
                Logger.writer.log("create the temp table");
                // The temp table has the new layout, so the old one can still be read while rows
                // are copied.
                db.execSQL(EventSchema.createTableSql("minevel_logged_event_temp"));
                Logger.writer.log("copy the data from the old table to the temp table");
                // All columns of every row are read in no set order; if the old table lacks name,
                // timestamp or parameters, getColumnIndexOrThrow throws and the whole migration
                // falls into the outer catch.
                Cursor cursor = db.query("minevel_logged_event", null, null, null, null, null, null);
                Throwable throwable = null;
                try {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndexOrThrow("name");
                        int timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
                        boolean isOldVersion2 = false;
                        int jsonIndex = cursor.getColumnIndexOrThrow("parameters");
                        // The key is derived once per migration, and only when at least one row
                        // exists.
                        byte[] key = SecurePrefs.PrefsHelper.deriveKey(context);
                        // Version 2 stored name and parameters encrypted, so they are decrypted
                        // first; older versions stored them plain and are taken as they are.
                        if (oldVersion == 2) {
                            isOldVersion2 = true;
                        }
                        do {
                            String name = cursor.getString(nameIndex);
                            if (isOldVersion2) {
                                name = SecurePrefs.PrefsHelper.decrypt(name, key);
                            }
                            long timestamp = cursor.getLong(timestampIndex);
                            String json = cursor.getString(jsonIndex);
                            if (isOldVersion2) {
                                json = SecurePrefs.PrefsHelper.decrypt(json, key);
                            }
                            String parameters;
                            // Parameters are re-serialized through JSONObject as a check; text
                            // that is not a JSON object becomes null, as does a null column.
                            if (json != null) {
                                try {
                                    parameters = new JSONObject(json).toString();
                                } catch (Throwable invalidJson) {
                                    parameters = null;
                                }
                            } else {
                                parameters = null;
                            }
                            // parameters goes in as a string, not a nested object, and a null
                            // value leaves the key out because JSONObject.put removes a mapping
                            // for null. Every migrated row gets qgts 0 and an empty uuid.
                            JSONObject eventPayload = new JSONObject()
                                    .put("eventName", name)
                                    .put("parameters", parameters)
                                    .put("qgts", 0L)
                                    .put("uuid", "");
                            ContentValues values = new ContentValues();
                            SecurePrefs.PrefsHelper prefsHelper = SecurePrefs.PrefsHelper;
                            // Name and whole payload are encrypted with the same key, matching
                            // what EventStore.insert writes for new events.
                            values.put("name", prefsHelper.encrypt(name, key));
                            values.put("timestamp", Long.valueOf(timestamp));
                            values.put("event_payload", prefsHelper.encrypt(eventPayload.toString(), key));
                            // SQLiteDatabase.insert returns -1 rather than throwing when a row
                            // fails, so such a row is dropped and the copy goes on.
                            db.insert("minevel_logged_event_temp", null, values);
                        } while (cursor.moveToNext());
                    }
                } catch (Throwable copyError) {
                    throwable = copyError;
                    throw copyError;
                } finally {
                    // closeFinally closes the cursor on both paths and, with a pending throwable,
                    // keeps it as the primary failure that then reaches the outer catch.
                    CloseableKt.closeFinally(cursor, throwable);
                }
                Logger.writer.log("drop the old table");
                // Drop, rename and index run only after every row has been copied.
                db.execSQL("DROP TABLE IF EXISTS minevel_logged_event");
                Logger.writer.log("rename the temp table");
                db.execSQL("ALTER TABLE " + "minevel_logged_event_temp" + " RENAME TO minevel_logged_event");
                Logger.writer.log("create the index");
                db.execSQL("\n    CREATE INDEX IF NOT EXISTS idx_timestamp\n    ON minevel_logged_event (timestamp)\n");
                Logger.writer.log("set successful database transaction");
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                Logger.writer.error(e, "onUpgrade failed[%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion);
                recreate(db);
                db.setTransactionSuccessful();
            } finally {
                Logger.writer.log("finish database transaction");
                db.endTransaction();
            }
        } else {
            recreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.writer.log("onDowngrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion);
        // A downgrade keeps no data: the table is dropped and created afresh.
        recreate(db);
    }

    public static final class Companion {
        public Companion() {
            super();
        }
    }
}
