/*
 * Stores at most one web filter record in the WebFilterConfigurations table of the shared
 * MdmDatabaseHelper. save deletes every row and then inserts one. load reads back only the UUID,
 * checksum and change time into a new WebFilterConfiguration. It returns null when the table is
 * empty, so the URL lists never come back from the database.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WebFilterDao {
    private final MdmDatabaseHelper dbHelper;

    public WebFilterDao(Context context) {
        // The application context is passed so that the shared helper does not hold on to a
        // shorter-lived context such as an Activity.
        dbHelper = MdmDatabaseHelper.getInstance(context.getApplicationContext());
    }

    public void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("WebFilterConfigurations", null, null);
    }

    public WebFilterConfiguration load() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("WebFilterConfigurations",
                null, null, null, null, null, null)) {

            if (cursor.moveToFirst()) {
                //only the first row is used
                WebFilterConfiguration filterConfig = new WebFilterConfiguration();

                filterConfig.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
                filterConfig.setIconUrl(cursor.getString(cursor.getColumnIndex("Checksum")));
                // The stored ChangedTime, a currentTimeMillis value, is carried in the inherited
                // size field of the returned object.
                filterConfig.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));

                return filterConfig;
            }
        }

        return null;
    }

    public void save(WebFilterConfiguration filterConfig) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("WebFilterConfigurations", null, null);//<1> removing all rows

        ContentValues contentValues = new ContentValues();
        contentValues.put("UUID", filterConfig.getLabel());
        contentValues.put("Checksum", filterConfig.getIconUrl());
        // ChangedTime is always the moment of saving, not a value taken from filterConfig.
        contentValues.put("ChangedTime", System.currentTimeMillis());

        db.insert("WebFilterConfigurations", null, contentValues);//<2> inserting single row
    }
}
