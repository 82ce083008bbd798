/*
 * Stores MailConfiguration objects in the MailConfigurations table, using the inherited label as
 * the UUID key. toContentValues and readMailConfiguration map between object and row. save inserts
 * a new row, update rewrites the row whose UUID matches, and the other queries and deletes select
 * by UUID, mail address or status. ChangedTime is stamped on every write and CreatedTime only on
 * save.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MailConfigurationStore {
    private final MdmDatabaseHelper database;

    public MailConfigurationStore(Context context) {
        // Only the application context is handed to the helper, whatever context the caller passes
        // in.
        database = MdmDatabaseHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Reverses toContentValues for the cursor's current row, so the caller must have positioned
     * the cursor; CreatedTime goes to updateTime and ChangedTime to the inherited size property.
     */
    private MailConfiguration readMailConfiguration(Cursor cursor) {
        MailConfiguration mailConfiguration = new MailConfiguration();
        mailConfiguration.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        mailConfiguration.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        mailConfiguration.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
        mailConfiguration.setMailAddress(cursor.getString(cursor.getColumnIndex("MailAddress")));
        mailConfiguration.setName(cursor.getString(cursor.getColumnIndex("Name")));
        mailConfiguration.setProtocol(cursor.getString(cursor.getColumnIndex("IncomingProtocol")));
        mailConfiguration.setIncomingHostName(cursor.getString(cursor.getColumnIndex("IncomingHostName")));
        mailConfiguration.setIncomingUsername(cursor.getString(cursor.getColumnIndex("IncomingUsername")));
        mailConfiguration.setIncomingPort(cursor.getInt(cursor.getColumnIndex("IncomingPort")));
        mailConfiguration.setIncomingSecurityType(cursor.getInt(cursor.getColumnIndex("IncomingSecurityType")));
        mailConfiguration.setOutgoingHostName(cursor.getString(cursor.getColumnIndex("OutgoingHostName")));
        mailConfiguration.setOutgoingUsername(cursor.getString(cursor.getColumnIndex("OutgoingUsername")));
        mailConfiguration.setOutgoingPort(cursor.getInt(cursor.getColumnIndex("OutgoingPort")));
        mailConfiguration.setOutgoingSecurityType(cursor.getInt(cursor.getColumnIndex("OutgoingSecurityType")));
        mailConfiguration.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
        mailConfiguration.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
        mailConfiguration.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
        return mailConfiguration;
    }

    /**
     * CreatedTime is not written here, so update leaves the row's creation time as it was; save
     * adds it separately.
     */
    private ContentValues toContentValues(MailConfiguration mailConfiguration) {
        ContentValues values = new ContentValues();
        values.put("UUID", mailConfiguration.getLabel());
        values.put("Version", mailConfiguration.getKind());
        values.put("DisplayName", mailConfiguration.getUrl());
        values.put("MailAddress", mailConfiguration.getMailAddress());
        values.put("Name", mailConfiguration.getName());
        values.put("IncomingProtocol", mailConfiguration.getProtocol());
        values.put("IncomingHostName", mailConfiguration.getIncomingHostName());
        values.put("IncomingUsername", mailConfiguration.getIncomingUsername());
        values.put("IncomingPort", mailConfiguration.getIncomingPort());
        values.put("IncomingSecurityType", mailConfiguration.getIncomingSecurityType());
        values.put("OutgoingHostName", mailConfiguration.getOutgoingHostName());
        values.put("OutgoingUsername", mailConfiguration.getOutgoingUsername());
        values.put("OutgoingPort", mailConfiguration.getOutgoingPort());
        values.put("OutgoingSecurityType", mailConfiguration.getOutgoingSecurityType());
        values.put("Status", mailConfiguration.getStatus());
        // ChangedTime takes the current time on each call, so every save or update stamps the row.
        values.put("ChangedTime", System.currentTimeMillis());
        return values;
    }

    /**
     * Inserts a new row on each call; changing an existing row goes through update instead.
     */
    public void save(MailConfiguration mailConfiguration) {
        SQLiteDatabase db = this.database.getWritableDatabase();

        ContentValues values = toContentValues(mailConfiguration);
        // This second currentTimeMillis call can differ by a few milliseconds from the ChangedTime
        // set in toContentValues.
        values.put("CreatedTime", System.currentTimeMillis());
        db.insert("MailConfigurations", null, values);
    }

    public MailConfiguration getByUuid(String uuid) {
        // Returns the first row whose UUID matches, or null when none does.
        Cursor cursor = this.database.getReadableDatabase().query("MailConfigurations", null, "UUID=?", new String[]{uuid}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return readMailConfiguration(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<MailConfiguration> getAll() {
        // -1 is the value listByStatus treats as no filter, so every row is returned.
        return listByStatus(-1);
    }

    public List<MailConfiguration> listByStatus(int status) {
        SQLiteDatabase db = this.database.getReadableDatabase();
        ArrayList<MailConfiguration> mailConfigurations = new ArrayList<>();
        // Any status other than -1 becomes a clause such as Status=2, while -1 passes a null
        // selection, which selects all rows.
        Cursor cursor = db.query("MailConfigurations", null, status != -1 ? "Status=" + status : null, null, null, null, null);
        try {
            // With no rows the cursor is already past the end, so an empty list comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                mailConfigurations.add(readMailConfiguration(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            return mailConfigurations;
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
    }

    public MailConfiguration getByMailAddress(String mailAddress) {
        // Returns the first row for that address, or null; the query sets no order, so which of
        // several matches comes first is not fixed here.
        Cursor cursor = this.database.getReadableDatabase().query("MailConfigurations", null, "MailAddress=?", new String[]{mailAddress}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return readMailConfiguration(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void deleteByUuid(String uuid) {
        this.database.getWritableDatabase().delete("MailConfigurations", "UUID=?", new String[]{uuid});
    }

    public void deleteAll() {
        this.database.getWritableDatabase().delete("MailConfigurations", null, null);
    }

    public void update(MailConfiguration mailConfiguration) {
        // Matches on the label as UUID and writes every mapped column except CreatedTime; if no
        // row has that UUID, nothing changes and no row is added.
        this.database.getWritableDatabase().update("MailConfigurations", toContentValues(mailConfiguration), "UUID=?", new String[]{mailConfiguration.getLabel()});
    }
}
