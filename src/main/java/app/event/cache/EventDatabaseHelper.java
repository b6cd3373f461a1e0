/*
 * Creates and versions the SQLite table that holds encrypted event strings with their timestamps,
 * at database version 2. Any version change, up or down, goes through recreate, which drops the
 * table and builds it again, so stored rows do not survive a schema change.
 */
package app.event.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;
import app.prefs.SecurePrefs;

public final class EventDatabaseHelper extends SQLiteOpenHelper {
   public static final EventDatabaseHelper.Companion companion = new EventDatabaseHelper.Companion();

   public EventDatabaseHelper(Context context) {
      // The context handed to SQLiteOpenHelper comes from SecurePrefs.PrefsHelper.getAppContext,
      // and the null factory selects the default cursor.
      super(SecurePrefs.PrefsHelper.getAppContext(context, "minevel_event_string", 2), "minevel_event_string", null, 2);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      String sql = "\n    CREATE TABLE minevel_event_string (\n        _id INTEGER PRIMARY KEY,\n        event_string TEXT NOT NULL,\n        timestamp INTEGER NOT NULL\n    )\n";
      db.execSQL(sql);
      // The timestamp index serves the reads that EventStore orders by timestamp.
      sql = "\n    CREATE INDEX IF NOT EXISTS idx_timestamp\n    ON minevel_event_string (timestamp)\n";
      db.execSQL(sql);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Logger.writer.debug("onUpgrade [%s]: %d -> %d", new Object[]{"minevel_event_string", oldVersion, newVersion});
      this.recreate(db);
   }

   @Override
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Logger.writer.debug("onDowngrade [%s]: %d -> %d", new Object[]{"minevel_event_string", oldVersion, newVersion});
      this.recreate(db);
   }

   public final void recreate(SQLiteDatabase db) {
      try {
         db.execSQL("DROP TABLE IF EXISTS minevel_event_string");
      } catch (Throwable e) {
         // A failed drop is only logged. onCreate still runs, and its CREATE TABLE has no IF NOT
         // EXISTS, so it throws if the table is still there.
         Logger.writer.error(e, "drop database failed: %s", new Object[]{"minevel_event_string"});
      }

      this.onCreate(db);
   }

   public static final class Companion {
   }
}
