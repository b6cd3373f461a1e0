/*
 * Persists JSON events in the table managed by EventDatabaseHelper, encrypting each event string
 * with a key from SecurePrefs on insert and decrypting it on read. open() must run first because
 * it sets the database field that every other call uses; before that, each call fails into its
 * catch block and returns its fallback value. Reads and deletes go through the same query of at
 * most 101 oldest rows. Failures are logged and passed to handleError, which rebuilds the table
 * only on corruption, and one shared instance is created lazily through getInstance.
 */
package app.event.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import app.log.Logger;
import app.prefs.SecurePrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class EventStore {
   public static final EventStore.Companion companion = new EventStore.Companion();
   public static EventStore instance;
   public final Context context;
   public EventDatabaseHelper helper;
   /**
    * Stays null until open() assigns it.
    */
   public SQLiteDatabase database;

   public EventStore(Context context) {
      this.context = context;
      this.helper = new EventDatabaseHelper(context);
   }

   public final long insertEvent(JSONObject event, long timestamp) {
      ContentValues values = new ContentValues();
      SecurePrefs.PrefsHelper prefsHelper = SecurePrefs.PrefsHelper;
      // The stored column holds the encrypted form, so deletes have to match on that form and not
      // on the plain JSON.
      values.put("event_string", prefsHelper.encrypt(event.toString(), prefsHelper.deriveKey(this.context)));
      values.put("timestamp", Long.valueOf(timestamp));

      try {
         return this.database.insert("minevel_event_string", null, values);
      } catch (Throwable e) {
         Logger.writer.error(e, "create event failed");
         this.handleError(e);
         return -1L;
      }
   }

   public final String[] getAllEvents() {
      Cursor cursor = this.queryAllEvents();
      // A failed query yields an empty array rather than null.
      return cursor != null ? this.readEvents(cursor) : new String[0];
   }

   /**
    * Deletes the stored events whose decrypted content is contained in {@code events}
    * and reports each deleted one to the listener once the transaction succeeded.
    */
   public final int deleteEvents(List events, EventStore.DeleteListener listener) {
      int eventCount = 0;

      try {
         List<String> deletingStrings = new ArrayList<>();
         List<JSONObject> deletingJsonObjects = new ArrayList<>();
         // The key is derived once for the whole scan.
         byte[] key = SecurePrefs.PrefsHelper.deriveKey(this.context);
         Cursor cursor = this.queryAllEvents();
         if (cursor != null) {
            try (Cursor it = cursor) {
               while (it.moveToNext()) {
                  String rawEvent = it.getString(it.getColumnIndexOrThrow("event_string"));
                  String event = SecurePrefs.PrefsHelper.decrypt(rawEvent, key);
                  // List.contains compares decrypted text, so a row is selected only if its exact
                  // JSON string is in events. Rows that decrypt to null are skipped.
                  if (event != null && events.contains(event)) {
                     // The encrypted text is kept so the delete below can match the stored column
                     // value directly.
                     deletingStrings.add(rawEvent);
                     deletingJsonObjects.add(new JSONObject(event));
                  }
               }
            }
         }

         if (deletingStrings.isEmpty()) {
            return 0;
         } else {
            this.database.beginTransaction();

            try {
               List<JSONObject> deletedEvents = new ArrayList<>();
               int size = deletingStrings.size();

               for (int index = 0; index < size; index++) {
                  String rawEvent = deletingStrings.get(index);

                  try {
                     // The first delete removes every row with the same encrypted text. A later
                     // duplicate then deletes 0 rows, so two such matches count as one deletion
                     // and notify the listener once.
                     if (this.database.delete("minevel_event_string", "event_string == ?", new String[]{rawEvent}) > 0) {
                        deletedEvents.add(deletingJsonObjects.get(index));
                        ++eventCount;
                     }
                  } catch (Throwable e) {
                     // A row that fails is logged and skipped, and the remaining rows still run in
                     // the same transaction.
                     Logger.writer.error(e, "delete event failed: %d", new Object[]{index});
                  }
               }

               // If no row was removed, endTransaction runs without setTransactionSuccessful, so
               // the transaction rolls back.
               if (eventCount > 0) {
                  this.database.setTransactionSuccessful();

                  for (JSONObject deletedEvent : deletedEvents) {
                     if (listener != null) {
                        listener.onEventDeleted(deletedEvent);
                     }
                  }
               }
            } finally {
               this.database.endTransaction();
            }
         }
      } catch (Throwable e) {
         Logger.writer.error(e, "delete events failed");
         this.handleError(e);
      }

      return eventCount;
   }

   public final int deleteAllEvents() {
      try {
         return this.database.delete("minevel_event_string", null, null);
      } catch (Throwable e) {
         Logger.writer.error(e, "delete all events failed");
         this.handleError(e);
         return 0;
      }
   }

   public final int countEvents() {
      try {
         return (int) DatabaseUtils.queryNumEntries(this.database, "minevel_event_string");
      } catch (Throwable e) {
         Logger.writer.error(e, "get row count failed");
         this.handleError(e);
         return 0;
      }
   }

   public final Cursor queryAllEvents() {
      try {
         // Rows come back oldest first by timestamp, capped at 101 by the limit argument. The
         // caller must close the returned cursor.
         return this.database.query("minevel_event_string", null, null, null, null, null, "timestamp ASC", "101");
      } catch (Throwable e) {
         Logger.writer.error(e, "get all events failed");
         this.handleError(e);
         return null;
      }
   }

   public final EventStore open() {
      this.database = this.helper.getWritableDatabase();
      return this;
   }

   public final String[] readEvents(Cursor cursor) {
      // try-with-resources closes the cursor even when decryption throws.
      try (Cursor it = cursor) {
         ArrayList<String> events = new ArrayList<>();
         byte[] key = SecurePrefs.PrefsHelper.deriveKey(this.context);

         while (it.moveToNext()) {
            String event = SecurePrefs.PrefsHelper.decrypt(it.getString(it.getColumnIndexOrThrow("event_string")), key);
            // Rows that decrypt to null are dropped, so the array can be shorter than the number
            // of rows read.
            if (event == null) {
               continue;
            }
            events.add(event);
         }

         return events.toArray(new String[0]);
      } catch (Throwable e) {
         Logger.writer.error(e, "get events from cursor failed");
         this.handleError(e);
         return new String[0];
      }
   }

   public final void handleError(Throwable e) {
      // Only corruption triggers a rebuild, which drops and recreates the table and so discards
      // all stored events. Other errors are only logged.
      if (e instanceof SQLiteDatabaseCorruptException) {
         SQLiteDatabase db = this.database;
         // No rebuild happens before open() has set the database.
         if (db != null) {
            try {
               Logger.writer.debug("trying to rebuild database");
               this.helper.recreate(db);
            } catch (Throwable rebuildError) {
               Logger.writer.warn(rebuildError, "database rebuild failed");
            }
         }
      }

   }

   public static final EventStore peekInstance() {
      return instance;
   }

   public static final synchronized EventStore getInstance(Context context) {
      return companion.getInstance(context);
   }

   public static final void setInstance(EventStore store) {
      instance = store;
   }

   public static final class Companion {
      // Lazily creates the shared store, re-checking under the lock.
      public final synchronized EventStore getInstance(Context context) {
         // The outer check skips the inner block once an instance exists. The method is already
         // synchronized on the companion, so the inner lock re-enters the same monitor.
         EventStore current = EventStore.peekInstance();
         if (current == null) {
            synchronized (this) {
               current = EventStore.peekInstance();
               if (current == null) {
                  // The new store is not opened here, so callers still have to call open().
                  current = new EventStore(context);
                  EventStore.setInstance(current);
               }
            }
         }
         return current;
      }
   }

   /**
    * Called once for each row that deleteEvents removed, with the event parsed back to JSON.
    */
   public interface DeleteListener {
      void onEventDeleted(JSONObject event);
   }
}
