/*
 * Keeps a single pending command string in the Commands table. saveCommand replaces whatever is
 * stored there, and takeCommand hands the command out once by reading it and then clearing the
 * table.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CommandStore {

    private final MdmDatabaseHelper database;


    public CommandStore(Context context) {
        this.database = MdmDatabaseHelper.getInstance(context.getApplicationContext());
    }

    // Returns the stored command, if any, and clears the table.
    public String takeCommand() {
        SQLiteDatabase db = this.database.getWritableDatabase();
        String table = "Commands";
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        String data = null;

        try {
            if (cursor.moveToFirst()) {
                String dataColumn = "Data";
                data = cursor.getString(cursor.getColumnIndex(dataColumn));
                String commandsTable = "Commands";
                // Clears every row, not only the one read, so a second takeCommand returns null
                // until saveCommand runs again.
                db.delete(commandsTable, null, null);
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
        return data;
    }

    public void saveCommand(String command) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        String table = "Commands";
        // Emptying the table first keeps it to one row, so takeCommand only ever returns the
        // latest saved command.
        db.delete(table, null, null);
        ContentValues values = new ContentValues(1);
        String dataColumn = "Data";
        values.put(dataColumn, command);
        String insertTable = "Commands";
        db.insert(insertTable, null, values);
    }
}
