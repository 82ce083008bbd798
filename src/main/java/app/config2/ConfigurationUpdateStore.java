/*
 * Persists ConfigurationUpdate objects in the ConfigurationUpdates table of the shared database
 * helper. save writes a row, getByUuid rebuilds an object from it and deleteByUuid removes it, and
 * all three match rows on the UUID column through a bound argument.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ConfigurationUpdateStore {
    private final MdmDatabaseHelper database;

    public ConfigurationUpdateStore(Context context) {
        this.database = MdmDatabaseHelper.getInstance(context);
    }

    public void save(ConfigurationUpdate update) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        // Rows with the same UUID are deleted before the insert, so repeated saves leave one row
        // per UUID written here, and CreatedTime is reset to now on each save.
        String[] whereArgs = {update.getUuid()};
        db.delete("ConfigurationUpdates", "UUID=?", whereArgs);
        ContentValues values = new ContentValues();
        values.put("UUID", update.getUuid());
        values.put("ConfigurationType", Integer.valueOf(update.getConfigurationType()));
        values.put("Data", update.getData());
        values.put("CreatedTime", Long.valueOf(System.currentTimeMillis()));
        db.insert("ConfigurationUpdates", null, values);
    }

    public ConfigurationUpdate getByUuid(String uuid) {
        // Null columns and no extra clauses return every column of matching rows; only the first
        // row is read, and CreatedTime is not copied into the object.
        Cursor cursor = this.database.getReadableDatabase().query("ConfigurationUpdates", null, "UUID=?", new String[]{uuid}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ConfigurationUpdate update = new ConfigurationUpdate();
                update.setUuid(cursor.getString(cursor.getColumnIndex("UUID")));
                update.setConfigurationType(cursor.getInt(cursor.getColumnIndex("ConfigurationType")));
                update.setData(cursor.getString(cursor.getColumnIndex("Data")));
                return update;
            }
            // No row with this UUID gives null, not an empty object.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void deleteByUuid(String uuid) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        String[] whereArgs = {uuid};
        db.delete("ConfigurationUpdates", "UUID=?", whereArgs);
    }
}
