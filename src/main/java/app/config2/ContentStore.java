/*
 * Keeps a local copy of a list of Content items in the Contents table. replaceAll swaps the whole
 * table for a new list, while getAll and getById read rows back through readContent;
 * toContentValues and readContent are the two halves of the column mapping.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.content.Content;

import java.util.ArrayList;
import java.util.List;

public class ContentStore {
    final MdmDatabaseHelper database;

    public ContentStore(Context context) {
        database = MdmDatabaseHelper.getInstance(context);
    }

    /**
     * Maps the cursor's current row to a Content, so the caller must already have moved the cursor
     * onto a row; column indexes are looked up by name on every call.
     */
    private Content readContent(Cursor cursor) {
        Content content = new Content();
        content.id = cursor.getLong(cursor.getColumnIndex("id"));
        content.contentId = cursor.getInt(cursor.getColumnIndex("ContentId"));
        content.name = cursor.getString(cursor.getColumnIndex("Name"));
        content.checksum = cursor.getString(cursor.getColumnIndex("Checksum"));
        content.filename = cursor.getString(cursor.getColumnIndex("Filename"));
        content.formattedSize = cursor.getString(cursor.getColumnIndex("FormattedSize"));
        content.icon = cursor.getString(cursor.getColumnIndex("Icon"));
        content.mimeType = cursor.getString(cursor.getColumnIndex("MimeType"));
        return content;
    }

    /**
     * No id is written, so the id that readContent later reads is whatever the table assigns to
     * the inserted row.
     */
    private ContentValues toContentValues(Content content) {
        ContentValues values = new ContentValues();
        values.put("ContentId", content.contentId);
        values.put("Name", content.name);
        values.put("Checksum", content.checksum);
        values.put("Filename", content.filename);
        values.put("FormattedSize", content.formattedSize);
        values.put("Icon", content.icon);
        values.put("MimeType", content.mimeType);
        return values;
    }

    public void replaceAll(List<Content> contents) {
        SQLiteDatabase writableDatabase = this.database.getWritableDatabase();
        // The whole table is emptied before inserting, so rows from the previous list are gone
        // even when the new list is empty.
        writableDatabase.delete("Contents", null, null);
        for (Content content : contents) {
            writableDatabase.insert("Contents", null, toContentValues(content));
        }
    }

    public List<Content> getAll() {
        SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
        ArrayList<Content> result = new ArrayList<>();
        Cursor cursor = readableDatabase.query("Contents", null, null, null, null, null, null);
        try {
            // On an empty result the cursor is already past the last row, so the loop is skipped
            // and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(readContent(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            return result;
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
    }

    public Content getById(long id) {
        // The numeric id is bound as a string argument; no row with that id gives null.
        Cursor cursor = this.database.getReadableDatabase().query("Contents", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return readContent(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
