/*
 * Builds the CREATE TABLE statement shared by the live table and the migration temp table, so both
 * get the same four columns.
 */
package app.events;

public abstract class EventSchema {

    /**
     * data field Schema
     */
    public static final String createTableSql(String tableName) {
        return "\n        CREATE TABLE " + tableName
                + " (\n            _id INTEGER PRIMARY KEY,\n            name TEXT NOT NULL,\n            timestamp INTEGER NOT NULL,\n            event_payload TEXT\n        )\n    ";
    }
}
