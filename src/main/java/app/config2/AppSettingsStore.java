/*
 * Persists SettingsProfile objects as rows of the AppSettingsConfiguration table through the
 * shared MdmDatabaseHelper. readSettings and toValues mirror each other, so the row id travels in
 * the profile's timestamp, and the UUID, DisplayName and Checksum columns travel in label, url and
 * iconUrl. insert2 writes a new row without an id, while update finds its row by that timestamp. A
 * profile must therefore have been read back through getAll or a lookup before update can reach
 * its row. Lookups return the first match or null, and they close their cursor on every path.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AppSettingsStore {

    final MdmDatabaseHelper database;

    public AppSettingsStore(Context context) {
        database = MdmDatabaseHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a row.
     * AfwManaged is read as an int, and any nonzero value becomes enabled.
     */
    private SettingsProfile readSettings(Cursor cursor) {
        SettingsProfile settings = new SettingsProfile();
        settings.setTimestamp(cursor.getLong(cursor.getColumnIndex("id")));
        settings.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        settings.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
        settings.setIconUrl(cursor.getString(cursor.getColumnIndex("Checksum")));
        settings.setPackageName(cursor.getString(cursor.getColumnIndex("PackageName")));
        settings.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        settings.setEnabled(cursor.getInt(cursor.getColumnIndex("AfwManaged")) != 0);
        settings.setData(cursor.getString(cursor.getColumnIndex("Data")));

        return settings;
    }

    /**
     * Builds column values for insert and update. It leaves out id, so an insert gets its id from
     * the table and update adds the id itself. The enabled flag is put as a Boolean, which
     * readSettings reads back with getInt and compares to zero.
     */
    private ContentValues toValues(SettingsProfile settings) {
        ContentValues values = new ContentValues();
        values.put("UUID", settings.getLabel());
        values.put("DisplayName", settings.getUrl());
        values.put("Checksum", settings.getIconUrl());
        values.put("PackageName", settings.getPackageName());
        values.put("Version", settings.getKind());
        values.put("AfwManaged", settings.isEnabled());
        values.put("Data", settings.getData());
        return values;
    }

    public void insert2(SettingsProfile config) {
        this.database.getWritableDatabase().insert("AppSettingsConfiguration", null, this.toValues(config));
    }

    public void deleteById(long configId) {
        // When no row has that id, nothing is deleted and no error is reported.
        this.database.getWritableDatabase().delete("AppSettingsConfiguration", "id=?", new String[]{String.valueOf(configId)});

    }

    public ArrayList<SettingsProfile> getAll() {
        SQLiteDatabase db = AppSettingsStore.this.database.getReadableDatabase();
        ArrayList<SettingsProfile> list = new ArrayList<>();
        String table = "AppSettingsConfiguration";
        Cursor cursor = db.query(table, null, null, null, null, null, null);

        try {
            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop
            // never runs and an empty list comes back.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                list.add(this.readSettings(cursor));
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }

        cursor.close();
        return list;
    }

    public SettingsProfile getByPackageName(String packageName) {
        String table = "AppSettingsConfiguration";
        String selection = "PackageName=?";
        Cursor cursor = this.database.getReadableDatabase().query(table, null, selection, new String[]{packageName}, null, null, null);
        SettingsProfile settings = null;

        try {
            // Only the first matching row is read, and any other rows for the same package are
            // ignored. Null is returned when none match.
            if (cursor.moveToFirst()) {
                settings = this.readSettings(cursor);
            }
        } catch (Throwable e) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }

        cursor.close();
        return settings;
    }

    public SettingsProfile getByUuid(String uuid) {
        String table = "AppSettingsConfiguration";
        String selection = "UUID=?";
        Cursor cursor = this.database.getReadableDatabase().query(table, null, selection, new String[]{uuid}, null, null, null);
        SettingsProfile settings = null;

        try {
            if (cursor.moveToFirst()) {
                settings = this.readSettings(cursor);
            }
        } catch (Throwable e) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }

        cursor.close();
        return settings;
    }

    public void update(SettingsProfile config) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        ContentValues values = this.toValues(config);
        String idColumn = "id";
        // Setting id to the same value it is matched on keeps the row's id. The count of changed
        // rows is dropped, so a timestamp that matches no row changes nothing and reports nothing.
        values.put(idColumn, config.getTimestamp());
        String table = "AppSettingsConfiguration";
        String whereClause = "id=?";
        String[] whereArgs = new String[]{String.valueOf(config.getTimestamp())};
        db.update(table, values, whereClause, whereArgs);
    }
}
