/*
 * Maps WifiConfiguration2 objects to rows of the WifiConfigurations table in the shared
 * MdmDatabaseHelper and back. toContentValues and fromCursor are the two halves of the mapping.
 * insert, update2, findByUuid and getAll build on them, and findByUuid can also attach certificate
 * objects looked up through InstalledCertificateStore. Rows are keyed by the id column for updates
 * and deletes, and looked up by UUID for reads.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class WifiConfigurationDao {
    private final MdmDatabaseHelper dbHelper;

    public WifiConfigurationDao(Context context) {
        dbHelper = MdmDatabaseHelper.getInstance(context);
    }

    /**
     * CreatedTime is set only here. update2 reuses toContentValues without it, so an update keeps
     * the original creation time.
     */
    public void insert(WifiConfiguration2 wifiConfig) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = toContentValues(wifiConfig);
        cv.put("CreatedTime", System.currentTimeMillis());

        db.insert("WifiConfigurations", null, cv);
    }

    /**
     * Only certificate UUIDs and ids are written; the CertificateInfo2 objects themselves are not
     * stored. The booleans are put as Boolean values, which fromCursor reads back as ints compared
     * with 1. ChangedTime is set to the current time on every insert and update.
     */
    public ContentValues toContentValues(WifiConfiguration2 wifiConfig) {
        ContentValues cv = new ContentValues();
        cv.put("UUID", wifiConfig.getLabel());
        cv.put("Version", wifiConfig.getKind());
        cv.put("DisplayName", wifiConfig.getUrl());
        cv.put("Checksum", wifiConfig.getIconUrl());
        cv.put("SSID", wifiConfig.getSsid());
        cv.put("HiddenSSID", wifiConfig.isHiddenSsid());
        cv.put("MacRandomizationSetting", wifiConfig.getMacRandomizationSetting());
        cv.put("SecurityType", wifiConfig.getSecurityType());
        cv.put("Password", wifiConfig.getPassword());
        cv.put("UserName", wifiConfig.getUserName());
        cv.put("UserPassword", wifiConfig.getUserPassword());
        cv.put("UserPasswordHash", wifiConfig.getUserPasswordHash());
        cv.put("Enterprise", wifiConfig.isEnterprise());
        cv.put("EAPType", wifiConfig.getEapType());
        cv.put("InnerAuthentication", wifiConfig.getInnerAuthentication());
        cv.put("CACertificateUUID", wifiConfig.getCaCertificateUuid());
        cv.put("UserCertificateUUID", wifiConfig.getUserCertificateUuid());
        cv.put("CACertificateID", wifiConfig.getCaCertificateId());
        cv.put("UserCertificateID", wifiConfig.getUserCertificateId());
        cv.put("Status", wifiConfig.getStatus());
        cv.put("DomainSuffixes", wifiConfig.getDomainSuffixes());
        cv.put("ChangedTime", System.currentTimeMillis());
        return cv;
    }

    /**
     * Reads the row the cursor is currently positioned on, so the caller must have moved it to a
     * valid row first. ChangedTime goes into the inherited size field and CreatedTime into
     * updateTime. getColumnIndex returns -1 for a missing column, and the getter then fails for
     * that index.
     */
    public WifiConfiguration2 fromCursor(Cursor cursor) {
        WifiConfiguration2 wifiConfiguration = new WifiConfiguration2();
        wifiConfiguration.setDatabaseId(cursor.getLong(cursor.getColumnIndex("id")));
        wifiConfiguration.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        wifiConfiguration.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        wifiConfiguration.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
        wifiConfiguration.setIconUrl(cursor.getString(cursor.getColumnIndex("Checksum")));
        wifiConfiguration.setSsid(cursor.getString(cursor.getColumnIndex("SSID")));
        wifiConfiguration.setHiddenSsid(cursor.getInt(cursor.getColumnIndex("HiddenSSID")) == 1);
        wifiConfiguration.setMacRandomizationSetting(cursor.getInt(cursor.getColumnIndex("MacRandomizationSetting")));
        wifiConfiguration.setSecurityType(cursor.getString(cursor.getColumnIndex("SecurityType")));
        wifiConfiguration.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
        wifiConfiguration.setUserName(cursor.getString(cursor.getColumnIndex("UserName")));
        wifiConfiguration.setUserPassword(cursor.getString(cursor.getColumnIndex("UserPassword")));
        wifiConfiguration.setUserPasswordHash(cursor.getString(cursor.getColumnIndex("UserPasswordHash")));
        wifiConfiguration.setEnterprise(cursor.getInt(cursor.getColumnIndex("Enterprise")) == 1);
        wifiConfiguration.setEapType(cursor.getString(cursor.getColumnIndex("EAPType")));
        wifiConfiguration.setInnerAuthentication(cursor.getString(cursor.getColumnIndex("InnerAuthentication")));
        wifiConfiguration.setCaCertificateUuid(cursor.getString(cursor.getColumnIndex("CACertificateUUID")));
        wifiConfiguration.setUserCertificateUuid(cursor.getString(cursor.getColumnIndex("UserCertificateUUID")));
        wifiConfiguration.setCaCertificateId(cursor.getLong(cursor.getColumnIndex("CACertificateID")));
        wifiConfiguration.setUserCertificateId(cursor.getLong(cursor.getColumnIndex("UserCertificateID")));
        wifiConfiguration.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
        wifiConfiguration.setDomainSuffixes(cursor.getString(cursor.getColumnIndex("DomainSuffixes")));
        wifiConfiguration.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
        wifiConfiguration.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
        return wifiConfiguration;
    }

    /**
     * Uses only the first row with the given UUID. When findCertificates is true, each non-empty
     * certificate UUID is looked up in keystore 0, and the result may replace the certificate with
     * whatever the store returns. Returns null when no row matches.
     */
    public WifiConfiguration2 findByUuid(String uuid, boolean findCertificates) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try (Cursor cursor = db.query("WifiConfigurations", null,
                "UUID=?", new String[]{uuid},
                null, null, null)) {

            if (cursor.moveToFirst()) {
                WifiConfiguration2 result = fromCursor(cursor);

                if (findCertificates) {
                    // The store is given the same helper, so certificate lookups use the same
                    // database.
                    InstalledCertificateStore certificateStore = new InstalledCertificateStore(dbHelper);

                    if (!TextUtils.isEmpty(result.getCaCertificateUuid())) {
                        result.setCaCertificate(certificateStore.findByUuidAndKeystore(result.getCaCertificateUuid(), 0));
                    }

                    if (!TextUtils.isEmpty(result.getUserCertificateUuid())) {
                        result.setUserCertificate(certificateStore.findByUuidAndKeystore(result.getUserCertificateUuid(), 0));
                    }
                }

                return result;
            }
        }

        return null;
    }

    /**
     * Returns an empty list when the table has no rows: for an empty cursor, moveToFirst fails and
     * isAfterLast is true, so the loop body never runs.
     */
    public ArrayList<WifiConfiguration2> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<WifiConfiguration2> list = new ArrayList<>();

        try (Cursor cursor = db.query("WifiConfigurations", null, null, null, null, null, null)) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        }

        return list;
    }

    public void deleteById(long configurationId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id is bound as a string argument. A configuration that was never saved has
        // databaseId 0, which matches no row unless a row has id 0.
        db.delete("WifiConfigurations",
                "id=?",
                new String[]{String.valueOf(configurationId)});
    }

    /**
     * Updates the row whose id equals config.getDatabaseId(), so config should come from
     * fromCursor. An object built from XML keeps databaseId 0. Every mapped column, including
     * certificate ids, is overwritten with the object's current values.
     */
    public void update2(WifiConfiguration2 config) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("WifiConfigurations",
                toContentValues(config),
                "id=?",
                new String[]{String.valueOf(config.getDatabaseId())});
    }
}
