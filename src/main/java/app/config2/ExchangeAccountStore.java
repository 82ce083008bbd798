/*
 * Stores ExchangeAccount2 objects as rows of the ExchangeAccounts table through the shared
 * MdmDatabaseHelper instance. cursorToAccount and toContentValues are mirror mappings between
 * columns and fields, with inherited AppEntry fields carrying UUID, Version, Checksum and
 * DisplayName, so a change to one mapping must be matched in the other. Reads go through findFirst
 * or getAllWhere; writes stamp ChangedTime on every insert and update, CreatedTime only on insert.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class ExchangeAccountStore {
    private final MdmDatabaseHelper dbHelper;

    public ExchangeAccountStore(Context context) {
        dbHelper = MdmDatabaseHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Reads the row at the cursor's current position, which the caller must already have moved
     * onto a row. The plain password is not in the table, so a loaded account has a null password;
     * ChangedTime lands in size and CreatedTime in updateTime. Boolean columns count as true when
     * greater than 0.
     */
    private ExchangeAccount2 cursorToAccount(Cursor c) {
        ExchangeAccount2 a = new ExchangeAccount2();
        a.setId(c.getLong(c.getColumnIndex("id")));
        a.setLabel(c.getString(c.getColumnIndex("UUID")));  //UUID
        a.setKind(c.getInt(c.getColumnIndex("Version"))); //Version
        a.setIconUrl(c.getString(c.getColumnIndex("Checksum"))); //Checksum
        a.setStatus(c.getInt(c.getColumnIndex("Status")));
        a.setUrl(c.getString(c.getColumnIndex("DisplayName"))); //DisplayName
        a.setLastSyncTime(c.getLong(c.getColumnIndex("AccountId"))); //AccountId
        a.setUserName(c.getString(c.getColumnIndex("AccountName")));//AccountName
        a.setPasswordHash(c.getString(c.getColumnIndex("AccountPasswordHash")));//Account PasswordHash
        a.setDomainName(c.getString(c.getColumnIndex("DomainName")));//Account Domain Name
        a.setEmailAddress(c.getString(c.getColumnIndex("EmailAddress")));//Email Address
        a.setServerName(c.getString(c.getColumnIndex("ServerAddress")));//Server Address
        a.setUseSSL(c.getInt(c.getColumnIndex("UseSSL")) > 0);//UseSSL
        a.setUseOAuth(c.getInt(c.getColumnIndex("UseOAuth")) > 0);//UseOAuth
        a.setDaysToSync(c.getInt(c.getColumnIndex("DaysToSync")));//Days To Sync

        a.setStatus(c.getInt(c.getColumnIndex("Status")));//Status
        a.setSize(c.getLong(c.getColumnIndex("ChangedTime")));//ChangedTime
        a.setUpdateTime(c.getLong(c.getColumnIndex("CreatedTime")));//CreatedTime
        return a;
    }

    /**
     * Leaves out id, so an insert lets SQLite assign it and an update never changes it, and leaves
     * out CreatedTime, which insertAccount adds itself.
     */
    private ContentValues toContentValues(ExchangeAccount2 a) {
        ContentValues to = new ContentValues();
        to.put("UUID", a.getLabel());  //UUID
        to.put("Version", a.getKind()); //Version
        to.put("Checksum", a.getIconUrl()); //Checksum
        to.put("Status", a.getStatus());
        to.put("DisplayName", a.getUrl()); //DisplayName
        to.put("AccountId", a.getLastSyncTime()); //AccountId
        to.put("AccountName", a.getUserName());//AccountName
        to.put("AccountPasswordHash", a.getPasswordHash());//Account PasswordHash
        to.put("DomainName", a.getDomainName());//Account Domain Name
        to.put("EmailAddress", a.getEmailAddress());//Email Address
        to.put("ServerAddress", a.getServerName());//Server Address
        to.put("UseSSL", a.isUseSSL());//UseSSL
        to.put("UseOAuth", a.isUseOAuth());//UseOAuth
        to.put("DaysToSync", a.getDaysToSync());//Days To Sync
        to.put("ChangedTime", Calendar.getInstance().getTimeInMillis());

        return to;
    }

    public long insertAccount(ExchangeAccount2 app) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues to = toContentValues(app);
        to.put("CreatedTime", Calendar.getInstance().getTimeInMillis());
        // Returns the new row id, or -1 when SQLite reports a failed insert; the id is not written
        // back into app.
        return db.insert("ExchangeAccounts", null, to);
    }

    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("ExchangeAccounts", null, null);
    }

    /**
     * The first argument is compared with the EmailAddress column and the second with
     * ServerAddress.
     */
    public ExchangeAccount2 findByEmailAndServer(String domain, String server) {

        return findFirst("EmailAddress=? AND ServerAddress=?", new String[]{domain, server});
    }

    /**
     * clause uses ? placeholders filled from args. With no ORDER BY, which matching row comes
     * first is up to SQLite; null is returned when none match, and the cursor is closed either
     * way.
     */
    public ExchangeAccount2 findFirst(String clause, String[] args) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try (Cursor cursor = db.query("ExchangeAccounts", null, clause, args, null, null, null)) {
            if (cursor.moveToFirst()) return cursorToAccount(cursor);
            return null;
        }
    }

    public ExchangeAccount2 findByUuid(String uuid) {
        return findFirst("UUID=?", new String[]{uuid});
    }

    public ArrayList<ExchangeAccount2> getAll() {
        return getAllWhere(null);
    }

    /**
     * clause is raw SQL with no bound arguments, and null selects every row. On an empty result
     * isAfterLast is already true, so an empty list is returned.
     */
    public ArrayList<ExchangeAccount2> getAllWhere(String clause) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<ExchangeAccount2> items = new ArrayList<>();

        try (Cursor cursor = db.query("ExchangeAccounts", null, clause, null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ExchangeAccount2 item = cursorToAccount(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        }
        return items;
    }

    public void deleteById(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("ExchangeAccounts", "id=?", new String[]{String.valueOf(id)});
    }

    public void updateAccount(ExchangeAccount2 app) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rewrites every mapped column of the row whose id equals app.getId(); if no row has that
        // id nothing changes, and CreatedTime keeps its stored value.
        db.update("ExchangeAccounts", toContentValues(app), "id=?", new String[]{String.valueOf(app.getId())});
    }
}
