/*
 * Keeps one CertificateInstallations row per UUID for the rows it writes. save deletes any row
 * with the installation's UUID before inserting the new one. getByUuid turns the first matching
 * row back into a CertificateInstallation, and deleteByUuid removes rows by UUID. Each call takes
 * a database from the shared MdmDatabaseHelper.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CertificateInstallationStore {
    private final MdmDatabaseHelper database;


    /**
     * The context is passed to the helper as given, not converted to its application context.
     */
    public CertificateInstallationStore(Context context) {
        this.database = MdmDatabaseHelper.getInstance(context);
    }

    public void save(CertificateInstallation installation) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        String table = "CertificateInstallations";
        String whereClause = "UUID=?";
        String[] whereArgs = new String[]{installation.getUuid()};
        // Deleting first makes save a replace, so saving the same UUID twice leaves one row with
        // the second call's values.
        db.delete(table, whereClause, whereArgs);
        ContentValues values = new ContentValues();
        values.put("UUID", installation.getUuid());
        values.put("Identifier", installation.getIdentifier());
        values.put("Password", installation.getPassword());
        values.put("Data", installation.getData());
        // CreatedTime records when this save ran, and getByUuid does not read it back.
        long createdTime = System.currentTimeMillis();
        String createdTimeColumn = "CreatedTime";
        values.put(createdTimeColumn, createdTime);
        String insertTable = "CertificateInstallations";
        db.insert(insertTable, null, values);
    }

    public CertificateInstallation getByUuid(String uuid) {
        String table = "CertificateInstallations";
        String selection = "UUID=?";
        Cursor cursor = this.database.getReadableDatabase().query(table, null, selection, new String[]{uuid}, null, null, null);
        CertificateInstallation installation = null;

        try {
            // Returns null when no row matches. If several rows match, only the first is read.
            if (cursor.moveToFirst()) {
                installation = new CertificateInstallation();
                String uuidColumn = "UUID";
                installation.setUuid(cursor.getString(cursor.getColumnIndex(uuidColumn)));
                String identifierColumn = "Identifier";
                installation.setIdentifier(cursor.getString(cursor.getColumnIndex(identifierColumn)));
                String passwordColumn = "Password";
                installation.setPassword(cursor.getString(cursor.getColumnIndex(passwordColumn)));
                String dataColumn = "Data";
                installation.setData(cursor.getString(cursor.getColumnIndex(dataColumn)));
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

        return installation;
    }

    public void deleteByUuid(String uuid) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        String table = "CertificateInstallations";
        String whereClause = "UUID=?";
        String[] whereArgs = new String[]{uuid};
        // When no row has that UUID, nothing is deleted and no error is raised.
        db.delete(table, whereClause, whereArgs);
    }
}
