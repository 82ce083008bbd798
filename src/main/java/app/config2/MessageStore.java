/*
 * Reads Messages rows from the shared MdmDatabaseHelper database into Message objects and marks
 * them read in bulk.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.message.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageStore {

    private final MdmDatabaseHelper database;

    public MessageStore(Context context) {
        this.database = MdmDatabaseHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Returns all messages newest first, ordered by CreatedTime descending. An empty table gives
     * an empty list.
     */
    public List<Message> getMessages()
    {
        List<Message> list = new ArrayList<>();

        SQLiteDatabase db = database.getReadableDatabase();
        try (Cursor c = db.query("Messages", null, null, null, null, null, "CreatedTime DESC")) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                Message m = new Message();

                m.setId(c.getLong(c.getColumnIndex("id")));
                m.setMessageId(c.getInt(c.getColumnIndex("MessageId")));
                m.setCreatedTime(c.getLong(c.getColumnIndex("CreatedTime")));
                // Any positive MessageRead value counts as read.
                m.setRead(c.getInt(c.getColumnIndex("MessageRead")) > 0);
                m.setText(c.getString(c.getColumnIndex("MessageText")));

                list.add(m);
                c.moveToNext();
            }
        }

        return list;
    }

    /**
     * Marks every unread message as read, which is the state getUnreadMessageCount counts.
     */
    public void markAllRead()
    {
        ContentValues values = new ContentValues();
        values.put("MessageRead", 1);
        // Only rows with MessageRead exactly 0 are changed. Null arguments work here because the
        // clause has no placeholders.
        database.getWritableDatabase().update("Messages", values, "MessageRead=0", null);
    }
}
