/*
 * Stores, reads and prunes logged events in the table DatabaseHelper manages, encrypting each
 * row's name and payload on the way in and decrypting them on the way out with a key derived from
 * the context. One instance is shared through obtainInstance, and open must run before any query
 * because it sets the database handle. Each database call catches its own failure, logs it, passes
 * it to handleError, which rebuilds the table only on corruption, and returns an empty or zero
 * result. deleteExpired prunes by age and trimOverflow by count.
 */
package app.events;

import app.log.Logger;
import app.prefs.SecurePrefs;
import app.remoteconfig.EventLimits;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.util.ArrayList;
import java.util.List;

import kotlin.io.CloseableKt;
import model.LoggedEvent;
import app.prefs.PreferenceStore;

public final class EventStore {

    public final Context context;
    /**
     * Null until open() runs; calls made before that throw inside their try and return their
     * fallback value.
     */
    public SQLiteDatabase database;
    public DatabaseHelper helper;
    public final PreferenceStore prefs;

    public static EventStore instance;

    public static final Companion companion = new Companion();

    public EventStore(Context context) {
        super();
        this.context = context;
        helper = new DatabaseHelper(context);
        prefs = new PreferenceStore(context);
    }

    public static final EventStore getInstance() {
        return instance;
    }

    /**
     * The context passed on the first call is the one the shared instance keeps; later contexts
     * are ignored.
     */
    public static final synchronized EventStore obtainInstance(Context context) {
        return companion.obtain(context);
    }

    public static final void setInstance(EventStore eventStore) {
        EventStore.instance = eventStore;
    }

    /**
     * where and args go straight to SQLiteDatabase.delete, so a null where removes every row.
     * Returns the number of rows removed, or 0 on failure.
     */
    public final int delete(String where, String[] args) {
        try {
            return database.delete("minevel_logged_event", where, args);
        } catch (Throwable e) {
            Logger.writer.error(e, "delete events failed");
            handleError(e);
            return 0;
        }
    }

    public final long insert(LoggedEvent loggedEvent) {
        SecurePrefs.PrefsHelper prefsHelper = SecurePrefs.PrefsHelper;
        byte[] key = prefsHelper.deriveKey(this.context);
        String name = prefsHelper.encrypt(loggedEvent.getName(), key);
        // A name that encrypts to null or empty text is refused with -1 before the database is
        // touched.
        if (name == null || name.length() == 0) {
            Logger.writer.log("create event failed (no event name)");
            return -1L;
        } else {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("timestamp", Long.valueOf(loggedEvent.getTimestamp()));
            // A null payload encrypts to null and is stored as NULL, so it reads back as null.
            values.put("event_payload", prefsHelper.encrypt(loggedEvent.getPayload(), key));
            try {
                // Returns the new row id; SQLiteDatabase.insert itself returns -1 on a failed
                // insert.
                return database.insert("minevel_logged_event", null, values);
            } catch (Throwable e) {
                Logger.writer.error(e, "create event failed");
                handleError(e);
                return -1L;
            }
        }
    }

    /**
     * Newest rows first, at most limit of them; the caller must close the returned cursor, which
     * is null on failure.
     */
    public final Cursor queryLatest(int limit) {
        try {
            return database.query(
                    "minevel_logged_event", null, null, null, null, null, "timestamp DESC", String.valueOf(limit));
        } catch (Throwable e) {
            Logger.writer.error(e, "get all events failed");
            handleError(e);
            return null;
        }
    }

    /**
     * Only corruption triggers a rebuild, and that rebuild drops every stored event; other errors
     * are left to the caller's fallback, and a failing rebuild is only logged.
     */
    public final void handleError(Throwable e) {
        if (e instanceof SQLiteDatabaseCorruptException && database != null) {
            try {
                Logger.writer.log("trying to rebuild database");
                helper.recreate(database);
            } catch (Throwable re) {
                Logger.writer.warn(re, "database rebuild failed");
            }
        }
    }

    public final LoggedEvent[] getEventsSince(long time) {
        try {
            // Rows at or after time, newest first; readEvents closes the cursor.
            Cursor cursor = database.query(
                    "minevel_logged_event", null,
                    "timestamp >= ?", new String[] { String.valueOf(time) },
                    null, null, "timestamp DESC", null
            );
            return readEvents(cursor);
        } catch (Throwable e) {
            Logger.writer.error(e, "get events before timestamp failed");
            handleError(e);
            return new LoggedEvent[0];
        }
    }

    public final LoggedEvent[] readEvents(Cursor cursor) {
        try {
            LoggedEvent[] result;
            try {
                List<LoggedEvent> events = new ArrayList<>();
                byte[] key = SecurePrefs.PrefsHelper.deriveKey(context);
                // Starting before the first row, moveToNext visits each row once.
                while (cursor.moveToNext()) {
                    SecurePrefs.PrefsHelper prefsHelper = SecurePrefs.PrefsHelper;
                    String name = prefsHelper.decrypt(
                            cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            key);
                    // Rows whose name decrypts to null are skipped, so the result can be shorter
                    // than the cursor.
                    if (name == null) {
                        continue;
                    }
                    long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                    // The payload is not checked, so an event can be built with whatever decrypt
                    // returns, null included.
                    String eventPayload = prefsHelper.decrypt(
                            cursor.getString(cursor.getColumnIndexOrThrow("event_payload")),
                            key);
                    events.add(new LoggedEvent(name, timestamp, eventPayload));
                }
                result = events.toArray(new LoggedEvent[0]);
            } catch (Throwable failure) {
                // The cursor is closed on both paths; on failure the exception is rethrown to the
                // outer catch, which returns an empty array.
                CloseableKt.closeFinally(cursor, failure);
                throw failure;
            }
            CloseableKt.closeFinally(cursor, null);
            return result;
        } catch (Throwable e) {
            Logger.writer.error(e, "get events from cursor failed");
            handleError(e);
            return new LoggedEvent[0];
        }
    }

    public final int deleteAll() {
        return delete(null, null);
    }

    /**
     * Deletes events older than one day.
     */
    public final int deleteExpired() {
        // The cutoff is now minus 86400000 ms (24 × 60 × 60 × 1000); at now = 100000000 it is
        // 13600000, and only rows strictly older are deleted.
        return delete(
                "timestamp < ?",
                new String[] { String.valueOf(System.currentTimeMillis() - 86400000) }
        );
    }

    /**
     * Keeps only the newest {@link #getMaxEvents()} events.
     */
    public final int trimOverflow() {
        try {
            // Asking for one row more than the limit shows whether the table overflows without
            // counting every row.
            Cursor cursor = queryLatest(getMaxEvents() + 1);
            if (cursor == null) {
                return 0;
            }
            int deleted = 0;
            try {
                if (cursor.getCount() > getMaxEvents()) {
                    // With a limit of 200 and 250 stored rows, the cursor holds the 201 newest;
                    // the last has timestamp T, and deleting timestamp < T + 1 removes it and the
                    // 49 older rows, leaving 200. A newer row sharing timestamp T is removed as
                    // well, leaving fewer.
                    cursor.moveToLast();
                    deleted = delete(
                            "timestamp < ?",
                            new String[] { String.valueOf(
                                    cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")) + 1L) }
                    );
                }
            } catch (Throwable failure) {
                CloseableKt.closeFinally(cursor, failure);
                throw failure;
            }
            CloseableKt.closeFinally(cursor, null);
            // Returns the number of rows deleted, 0 when nothing overflowed or on failure.
            return deleted;
        } catch (Throwable e) {
            Logger.writer.error(e, "delete overflowed events failed");
            handleError(e);
            return 0;
        }
    }

    /**
     * Falls back to 200 when no limit is configured.
     */
    public final int getMaxEvents() {
        // The limit is read from the stored settings on each call, so a changed setting applies to
        // the next trim.
        EventLimits eventLimits = prefs.getEventStorage();
        return eventLimits != null ? eventLimits.getMaxEvents() : 200;
    }

    public final EventStore open() {
        // The first getWritableDatabase call creates or upgrades the file through DatabaseHelper's
        // onCreate or onUpgrade; returning this lets calls chain.
        database = helper.getWritableDatabase();
        return this;
    }

    public static final class Companion {

        public Companion() {
            super();
        }

        /**
         * Reads the instance, then reads it again under the companion lock before creating it, so
         * the store is built once and keeps the first caller's context.
         */
        public final synchronized EventStore obtain(Context context) {
            EventStore eventStore = EventStore.getInstance();
            if (eventStore == null) {
                synchronized (this) {
                    eventStore = EventStore.getInstance();
                    if (eventStore == null) {
                        eventStore = new EventStore(context);
                        EventStore.setInstance(eventStore);
                    }
                }
            }
            return eventStore;
        }
    }
}
