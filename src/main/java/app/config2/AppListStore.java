/*
 * Persists two lists of package names in the SQLite tables WhitelistedApps and BlacklistedApps,
 * using a database helper obtained once per store. The blacklist can be edited one entry at a time
 * or replaced as a whole. The whitelist can only be replaced or cleared. Both lists are read back
 * in full as lists of strings.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AppListStore {

    final MdmDatabaseHelper database;

    public AppListStore(Context context) {
        // Passing the application context keeps the helper from holding on to an Activity or
        // another short-lived context.
        this.database = MdmDatabaseHelper.getInstance(context.getApplicationContext());
    }

    public void addToBlacklist(String packageName) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PackageName", packageName);
        // insertOrThrow raises SQLException when the row cannot be inserted, instead of returning
        // -1 as insert does.
        db.insertOrThrow("BlacklistedApps", null, values);
    }

    public void clearWhitelist() {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete("WhitelistedApps", null, null);
    }

    public void clearBlacklist() {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete("BlacklistedApps", null, null);
    }

    public List<String> getWhitelist() {
        List<String> whitelist = new ArrayList<>();

        SQLiteDatabase db = database.getReadableDatabase();
        try (Cursor c = db.query("WhitelistedApps", null, null, null, null, null, null)) {
            // moveToFirst is false for an empty table, so the result is an empty list and never
            // null. try-with-resources closes the cursor on every path.
            if (c.moveToFirst()) {
                int colIndex = c.getColumnIndex("PackageName");
                while (!c.isAfterLast()) {
                    whitelist.add(c.getString(colIndex));
                    c.moveToNext();
                }
            }
        }
        return whitelist;
    }

    public List<String> getBlacklist() {
        List<String> blacklist = new ArrayList<>();

        SQLiteDatabase db = database.getReadableDatabase();
        try (Cursor c = db.query("BlacklistedApps", null, null, null, null, null, null)) {
            if (c.moveToFirst()) {
                int colIndex = c.getColumnIndex("PackageName");
                while (!c.isAfterLast()) {
                    blacklist.add(c.getString(colIndex));
                    c.moveToNext();
                }
            }
        }
        return blacklist;
    }

    public void removeFromBlacklist(String packageName) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The bound argument must match the name exactly, and every row holding that name is
        // deleted, so duplicates are removed together.
        db.delete("BlacklistedApps",
                "PackageName=?",
                new String[] { packageName });
    }

    public void setWhitelist(List<String> packages) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The table is cleared before inserting, so an empty list leaves it empty. If an insert
        // throws partway, the earlier contents are already gone and the rows inserted so far
        // remain.
        db.delete("WhitelistedApps", null, null);

        // A single ContentValues is reused; put replaces its one PackageName entry on each pass,
        // so each insert carries only the current name.
        ContentValues values = new ContentValues();
        for (final String packageName : packages) {
            values.put("PackageName", packageName);
            db.insertOrThrow("WhitelistedApps", null, values);
        }
    }

    public void setBlacklist(List<String> packages) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete("BlacklistedApps", null, null);

        ContentValues values = new ContentValues();
        for (final String packageName : packages) {
            values.put("PackageName", packageName);
            db.insertOrThrow("BlacklistedApps", null, values);
        }
    }
}
