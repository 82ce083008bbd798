/*
 * Persists CertificateInfo2 objects in the InstalledCertificates table, keyed either by row id or
 * by the pair of UUID and keystore. readInstalled and toValues translate between a row and an
 * object, and they store subject alternative names as one JSON object in a text column. save is
 * the upsert path: it looks for a row with the same UUID and keystore, then either updates that
 * row through update3 or inserts a new one. Lookups close their cursor on every path, and remove
 * uses the row id when the object carries one.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InstalledCertificateStore {

    private final MdmDatabaseHelper database;

    /**
     * Reads the cursor's current row, so the caller must have positioned it first. Each key of the
     * stored JSON becomes one entry in the certificate's own alt-name map.
     */
    private CertificateInfo2 readInstalled(Cursor cursor) {
        CertificateInfo2 certificate = new CertificateInfo2();
        certificate.setRowId(cursor.getLong(cursor.getColumnIndex("id")));
        certificate.setName(cursor.getString(cursor.getColumnIndex("Name")));
        certificate.setIdentifier(cursor.getString(cursor.getColumnIndex("Identifier")));
        certificate.setIssuer(cursor.getString(cursor.getColumnIndex("Issuer")));
        certificate.setUuid(cursor.getString(cursor.getColumnIndex("UUID")));
        certificate.setThumbprint(cursor.getString(cursor.getColumnIndex("Thumbprint")));
        certificate.setType(cursor.getString(cursor.getColumnIndex("Type")));
        certificate.setValidFrom(cursor.getLong(cursor.getColumnIndex("ValidFrom")));
        certificate.setValidTo(cursor.getLong(cursor.getColumnIndex("ValidTo")));
        certificate.setUsage(cursor.getInt(cursor.getColumnIndex("Usage")));
        certificate.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
        certificate.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
        certificate.setKeystore(cursor.getInt(cursor.getColumnIndex("Keystore")));
        certificate.setEncodedFile(cursor.getString(cursor.getColumnIndex("EncodedFile")));
        certificate.setSubject(cursor.getString(cursor.getColumnIndex("Subject")));
        certificate.setUrl(cursor.getString(cursor.getColumnIndex("URL")));
        certificate.setKeySize(cursor.getInt(cursor.getColumnIndex("KeySize")));
        certificate.setKeyType(cursor.getString(cursor.getColumnIndex("KeyType")));
        certificate.setCepRetries(cursor.getInt(cursor.getColumnIndex("CEPRetries")));
        certificate.setCepRetryDelay(cursor.getInt(cursor.getColumnIndex("CEPRetryDelay")));
        String altNamesJson = cursor.getString(cursor.getColumnIndex("SubjectAltNames"));
        // A null or empty column leaves the map empty. Text that is not a JSON object leaves it
        // empty too, because the JSONObject constructor throws before any entry is added.
        if (!TextUtils.isEmpty(altNamesJson)) {
            try {
                JSONObject object = new JSONObject(altNamesJson);
                Iterator<String> keys = object.keys();
                Map<String, String> altNames = certificate.getSubjectAltNames();

                while(keys.hasNext()) {
                    String key = keys.next();
                    altNames.put(key, object.optString(key));
                }
            } catch (JSONException e) {
            }
        }

        return certificate;
    }

    /**
     * Leaves out id and CreatedTime, so update3 never changes either one, and insert adds
     * CreatedTime itself.
     */
    private ContentValues toValues(CertificateInfo2 certificate) {
        ContentValues values = new ContentValues();
        values.put("Name", certificate.getName());
        values.put("Identifier", certificate.getIdentifier());
        values.put("UUID", certificate.getUuid());
        values.put("Thumbprint", certificate.getThumbprint());
        values.put("Issuer", certificate.getIssuer());
        values.put("Type", certificate.getType());
        values.put("ValidFrom", certificate.getValidFrom());
        values.put("ValidTo", certificate.getValidTo());
        values.put("Usage", certificate.getUsage());
        values.put("EncodedFile", certificate.getEncodedFile());
        values.put("Password", certificate.getPassword());
        values.put("Status", certificate.getStatus());
        values.put("Keystore", certificate.getKeystore());
        values.put("Subject", certificate.getSubject());
        values.put("URL", certificate.getUrl());
        values.put("KeySize", certificate.getKeySize());
        values.put("KeyType", certificate.getKeyType());
        values.put("CEPRetries", certificate.getCepRetries());
        values.put("CEPRetryDelay", certificate.getCepRetryDelay());
        Map<String, String> altNames = certificate.getSubjectAltNames();
        // With no alt names the column is not written at all. An insert then leaves it to the
        // table's default, and an update keeps whatever JSON the row already held rather than
        // clearing it.
        if (!altNames.isEmpty()) {
            // A JSONException while building the object leaves the column out, as if the map were
            // empty.
            try {
                JSONObject object = new JSONObject();
                Iterator<String> keys = altNames.keySet().iterator();

                while(keys.hasNext()) {
                    String key = keys.next();
                    object.put(key, altNames.get(key));
                }

                values.put("SubjectAltNames", object.toString());
            } catch (JSONException e) {
            }
        }

        return values;
    }

    public InstalledCertificateStore(Context context) {
        this.database = MdmDatabaseHelper.getInstance(context);
    }

    /**
     * Takes a helper directly instead of looking up the shared one from a context.
     */
    public InstalledCertificateStore(MdmDatabaseHelper database) {
        this.database = database;
    }

    /**
     * Always adds a new row, even when one with the same UUID and keystore exists. It returns the
     * new row id, or -1 if SQLite rejects the insert, and it does not update the object's rowId.
     */
    public long insert(CertificateInfo2 certificate) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        ContentValues values = this.toValues(certificate);
        long createdTime = Calendar.getInstance().getTimeInMillis();
        values.put("CreatedTime", createdTime);

        return db.insert("InstalledCertificates", null, values);
    }

    /**
     * Example: a certificate with UUID u and keystore 2 whose stored row is 5 gets rowId set to 5,
     * is written over row 5, and 5 is returned. With no match, insert's result is returned and the
     * object's rowId stays as it was.
     */
    public long save(CertificateInfo2 certificate) {
        CertificateInfo2 existing = this.findByUuidAndKeystore(certificate.getUuid(), certificate.getKeystore());
        if (existing != null) {
            certificate.setRowId(existing.getRowId());
            this.update3(certificate);
            return certificate.getRowId();
        } else {
            return this.insert(certificate);
        }
    }

    public CertificateInfo2 findByUuidAndKeystore(String uuid, int keystore) {
        String table = "InstalledCertificates";
        String selection = "UUID=? AND Keystore=?";
        // keystore is turned into text because query arguments are strings. The first matching row
        // is read, or null is returned when none match.
        Cursor cursor = this.database.getReadableDatabase().query(table, null, selection, new String[]{uuid, String.valueOf(keystore)}, null, null, null);
        CertificateInfo2 certificate = null;

        try {
            if (cursor.moveToFirst()) {
                certificate = this.readInstalled(cursor);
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
        return certificate;
    }

    public ArrayList<CertificateInfo2> getAll() {
        SQLiteDatabase db = InstalledCertificateStore.this.database.getReadableDatabase();
        ArrayList<CertificateInfo2> list = new ArrayList<>();
        String table = "InstalledCertificates";
        Cursor cursor = db.query(table, null, null, null, null, null, null);

        try {
            // On an empty table isAfterLast is already true, so the list comes back empty.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                list.add(this.readInstalled(cursor));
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

    public void deleteById(long certId) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        String table = "InstalledCertificates";
        String whereClause = "id=?";
        String[] whereArgs = new String[]{String.valueOf(certId)};
        db.delete(table, whereClause, whereArgs);
    }

    public void remove(CertificateInfo2 certificate) {
        // A rowId of 0 means the object has no known row id. The row is then found by UUID and
        // keystore instead, which removes every row with that pair.
        if (certificate.getRowId() != 0L) {
            this.deleteById(certificate.getRowId());
        } else {
            this.deleteByUuidAndKeystore(certificate.getUuid(), certificate.getKeystore());
        }

    }

    public void deleteByUuidAndKeystore(String uuid, int keystore) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        String table = "InstalledCertificates";
        String whereClause = "UUID=? AND Keystore=?";
        String[] whereArgs = new String[]{uuid, String.valueOf(keystore)};
        db.delete(table, whereClause, whereArgs);
    }

    public void update3(CertificateInfo2 certificate) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        ContentValues values = this.toValues(certificate);
        String table = "InstalledCertificates";
        String whereClause = "id=?";
        String[] whereArgs = new String[]{String.valueOf(certificate.getRowId())};
        // Matches by rowId alone, so rowId must already be set, as save and readInstalled do. A
        // rowId that matches no row changes nothing.
        db.update(table, values, whereClause, whereArgs);
    }
}
