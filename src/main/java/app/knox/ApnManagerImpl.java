/*
 * Keeps a local backup of device APN settings so that the Knox APN policy can be changed and later
 * put back. configureApn copies the current Knox APN settings into the ApnSettings table the first
 * time they are touched. It then overwrites the fields the profile supplies, pushes the result
 * through ApnSettingsPolicy and records the profile in ConfigurationStore, with the Knox APN id
 * held in its lastUpdate value. selectApn and clearApns read the backup by that same id, push it
 * back to Knox, and then drop the profile record and the backup row. Every public method returns
 * early, or in configureApn's case throws, when the app runs as profile owner.
 */
package app.knox;

import app.config.ApnPolicy;
import app.config.DevicePolicyUtils;

import app.common.KnoxHelper;

import app.config2.ApnProfile;
import app.config2.ConfigurationStore;
import app.config2.MdmDatabaseHelper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;

import java.util.List;

public class ApnManagerImpl
    implements ApnPolicy {

    /** The application context */
    private final Context context;

    public ApnManagerImpl(final Context context) {
        this.context = context;
    }

    /**
     * Maps the Knox auth type code to the name stored in the AuthType column. Any code outside 0
     * to 3 is stored as PAP, so a code of 7 is read back later as 1.
     */
    private String authTypeToString(int authType) {
        switch (authType) {
            case 0:
                return "NONE";
            case 1:
                return "PAP";
            case 2:
                return "CHAP";
            case 3:
                return "PAP-CHAP";
            default:
                return "PAP";
        }
    }

    /**
     * Reverse of authTypeToString, matched case-sensitively. Null or any other text, such as
     * "pap", throws, which aborts readApn or configureApn.
     */
    private int authTypeFromString(String authType) throws Exception {
        if ("NONE".equals(authType)) {
            return 0;
        } else if ("PAP".equals(authType)) {
            return 1;
        } else if ("CHAP".equals(authType)) {
            return 2;
        } else if ("PAP-CHAP".equals(authType)) {
            return 3;
        } else {
            throw new Exception("Unknown authentication type");
        }
    }

    /**
     * Answers whether a backup row already exists for the Knox APN id. Only the ApnId column is
     * fetched because just the row count matters, and the cursor is closed in finally even if
     * counting throws.
     */
    private boolean apnExists(final long id) {
        MdmDatabaseHelper db = MdmDatabaseHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase con = db.getReadableDatabase();
        Cursor cursor = con.query("ApnSettings", // Database Table
                new String[] { "ApnId" }, // Columns to return
                "ApnId=?", // The columns for the WHERE clause
                new String[] { String.valueOf(id) }, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null); // The sort order
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds an ApnSettings from the backup row for the given Knox APN id, or returns null when
     * no row exists. The Range suppression covers the getColumnIndex results that are passed
     * straight into the cursor getters.
     */
    @SuppressLint({ "Range" })
    private ApnSettings readApn(final long apnId) throws Exception {
        MdmDatabaseHelper db = MdmDatabaseHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase con = db.getReadableDatabase();
        Cursor cursor = con.query("ApnSettings", // Database Table
                null, // Get all columns.
                "ApnId=?", // The columns for the WHERE clause
                new String[] { String.valueOf(apnId) }, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null); // The sort order
        try {
            if (cursor.moveToFirst()) {
                ApnSettings apn = new ApnSettings();
                apn.apn = cursor.getString(cursor.getColumnIndex("APN"));
                apn.id = cursor.getLong(cursor.getColumnIndex("ApnId"));
                apn.authType = authTypeFromString(cursor.getString(cursor.getColumnIndex("AuthType")));
                apn.mcc = cursor.getString(cursor.getColumnIndex("MCC"));
                apn.mmsPort = cursor.getString(cursor.getColumnIndex("MMSPort"));
                apn.mmsProxy = cursor.getString(cursor.getColumnIndex("MMSProxy"));
                apn.mmsc = cursor.getString(cursor.getColumnIndex("MMSC"));
                apn.mnc = cursor.getString(cursor.getColumnIndex("MNC"));
                apn.name = cursor.getString(cursor.getColumnIndex("Name"));
                apn.password = cursor.getString(cursor.getColumnIndex("Password"));
                apn.proxy = cursor.getString(cursor.getColumnIndex("Proxy"));
                apn.server = cursor.getString(cursor.getColumnIndex("Server"));
                apn.type = cursor.getString(cursor.getColumnIndex("Type"));
                apn.user = cursor.getString(cursor.getColumnIndex("User"));
                // A null or empty Port leaves apn.port unset, matching insertApn, which stores a
                // port of 0 as null. A non-numeric value makes parseInt throw.
                String port = cursor.getString(cursor.getColumnIndex("Port"));
                if (!TextUtils.isEmpty(port)) {
                    apn.port = Integer.parseInt(port);
                }
                return apn;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Empties the whole backup table. clearApns calls it last, after every restore attempt.
     */
    private void deleteAllApns() {
        MdmDatabaseHelper db = MdmDatabaseHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase con = db.getWritableDatabase();
        con.delete("ApnSettings", null, null);
    }

    /**
     * Removes only the backup row for one Knox APN id, leaving the others in place.
     */
    private void deleteApn(final long id) {
        MdmDatabaseHelper db = MdmDatabaseHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase con = db.getWritableDatabase();
        con.delete("ApnSettings", "ApnId=?", new String[] { String.valueOf(id) });
    }

    /**
     * Writes a snapshot of the given settings as a new backup row keyed by its Knox id.
     * configureApn calls it before changing any field, so the row holds the values to restore.
     */
    private void insertApn(final ApnSettings apn) {
        MdmDatabaseHelper db = MdmDatabaseHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase con = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("APN", apn.apn);
        values.put("ApnId", apn.id);
        values.put("AuthType", authTypeToString(apn.authType));
        values.put("MCC", apn.mcc);
        values.put("MMSPort", apn.mmsPort);
        values.put("MMSProxy", apn.mmsProxy);
        values.put("MMSC", apn.mmsc);
        values.put("MNC", apn.mnc);
        values.put("Name", apn.name);
        values.put("Password", apn.password);
        // A port of 0 is stored as null. readApn then skips parsing it, so the port stays unset
        // after the round trip.
        values.put("Port", apn.port != 0 ? String.valueOf(apn.port) : null);
        values.put("Proxy", apn.proxy);
        values.put("Server", apn.server);
        values.put("Type", apn.type);
        values.put("User", apn.user);
        con.insert("ApnSettings", null, values);
    }

    /**
     * Restores every stored profile's backed-up settings to Knox, then forgets all profiles and
     * backups. A profile with no backup row is skipped. Any failure in the loop, including a
     * SecurityException, is only logged and stops the remaining restores, yet the store and the
     * table are still cleared afterwards.
     */
    @Override
    public void clearApns() {
        if (DevicePolicyUtils.isProfileOwner(context)) {
            return;
        }
        ConfigurationStore store = new ConfigurationStore(context);
        try {
            List<ApnProfile> apns = store.getApns();

            ApnSettingsPolicy apnPolicy = EnterpriseDeviceManager
                .getInstance(context).getApnSettingsPolicy();
            for (ApnProfile apn : apns) {
                ApnSettings settings = readApn(apn.getLastUpdate());
                if (settings != null) {
                    apnPolicy.updateApnSettings(settings);
                }
            }
        } catch (final Exception e) {
            // Logs the message, or the exception class name when the message is null.
            Log.e("KnoxApnManager", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }
        store.clearApns();

        deleteAllApns();
    }

    /**
     * Restores the backed-up settings for the profile found by uuid. It then deletes that profile
     * from the store by its creation time, and deletes its backup row by the Knox id in
     * lastUpdate. An unknown uuid does nothing. A SecurityException schedules an immediate check
     * through KnoxHelper and is swallowed, while other failures are logged; in both cases the
     * later deletions are skipped.
     */
    @Override
    public void selectApn(final String uuid) {
        if (DevicePolicyUtils.isProfileOwner(context)) {
            return;
        }
        try {
            ConfigurationStore store = new ConfigurationStore(context);
            ApnProfile apn = store.getApnByUuid(uuid);
            if (apn == null) {
                return;
            }

            ApnSettingsPolicy apnPolicy = EnterpriseDeviceManager
                .getInstance(context).getApnSettingsPolicy();
            ApnSettings settings = readApn(apn.getLastUpdate());
            if (settings != null) {
                apnPolicy.updateApnSettings(settings);
            }
            store.deleteApn(apn.getCreationTime());

            deleteApn(apn.getLastUpdate());
        } catch (final SecurityException e) {
            KnoxHelper.scheduleImmediateKpeCheck(context);
        } catch (final Exception e) {
            Log.e("KnoxApnManager", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }
    }

    /**
     * Applies a profile to the Knox APN settings and records it. With no stored profile for the
     * label, the current preferred APN is edited. With one stored, the APN it points to is edited
     * only when the new kind is greater: old kind 2 with new kind 3 proceeds, while new kind 2
     * leaves settings null and nothing changes. Every failure, including the profile owner and SIM
     * checks, is rethrown as a plain Exception whose message wraps the cause's message.
     */
    @Override
    public void configureApn(final ApnProfile apn) throws Exception {
        try {
            if (DevicePolicyUtils.isProfileOwner(context)) {
                throw new Exception("Cannot manage APN configurations from Work Profile");
            }

            // Check if SIM card is present
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                throw new Exception("Cannot access Telephony manager");
            }

            // Only an absent SIM blocks here; other SIM states, such as locked or not ready, pass
            // this check.
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                throw new Exception("No SIM card present.");
            }

            ConfigurationStore store = new ConfigurationStore(context);
            // The profile's label is the key used to find a previously applied version of it.
            ApnProfile old = store.getApnByUuid(apn.getLabel());

            // Get APN settings
            ApnSettingsPolicy apnPolicy = EnterpriseDeviceManager
                .getInstance(context).getApnSettingsPolicy();
            ApnSettings settings = null;
            if (old == null) {
                settings = apnPolicy.getPreferredApnSettings();
            } else {
                if (apn.getKind() > old.getKind()) {
                    settings = apnPolicy.getApnSettings(old.getLastUpdate());
                }
            }
            // Null settings, from no preferred APN or from a kind that is not greater, end the
            // method silently without storing anything.
            if (settings != null) {
                // The backup is written only when no row exists for this Knox id. This keeps the
                // first snapshot, taken before any profile changed the APN, across repeated
                // configurations.
                if (!apnExists(settings.id)) {
                    insertApn(settings);
                }

                // Set APN name
                if (apn.getApn() != null) {
                    // Each profile field overrides the setting only when it is non-null; null
                    // fields keep the current Knox value.
                    settings.apn = apn.getApn();
                }

                // Set Authentication type: 0=None, 1=PAP, 2=CHAP,
                // 3=PAPorCHAP
                if (apn.getAuthType() != null) {
                    // An unknown auth type string throws here, after the backup row may already
                    // have been written.
                    settings.authType = authTypeFromString(apn.getAuthType());
                }

                // Set MCC
                if (apn.getMcc() != null) {
                    settings.mcc = apn.getMcc();
                }

                // Set MMS C
                if (apn.getMmsc() != null) {
                    settings.mmsc = apn.getMmsc();
                }

                // Set MMS Port
                if (apn.getMmsPort() != null) {
                    settings.mmsPort = apn.getMmsPort();
                }

                // Set MMS Proxy
                if (apn.getMmsProxy() != null) {
                    settings.mmsProxy = apn.getMmsProxy();
                }

                // Set MNC
                if (apn.getMnc() != null) {
                    settings.mnc = apn.getMnc();
                }

                // Set Password
                if (apn.getPassword() != null) {
                    settings.password = apn.getPassword();
                }

                // Set Port number
                if (apn.getProxyPort() != null) {
                    // A non-numeric proxy port makes parseInt throw NumberFormatException, which
                    // the outer catch wraps.
                    settings.port = Integer.parseInt(apn.getProxyPort());
                }

                // Set Proxy
                if (apn.getProxy() != null) {
                    settings.proxy = apn.getProxy();
                }

                // Set Server
                if (apn.getServer() != null) {
                    settings.server = apn.getServer();
                }

                // Set Type
                if (apn.getType() != null) {
                    settings.type = apn.getType();
                }

                // Set Username
                if (apn.getUsername() != null) {
                    settings.user = apn.getUsername();
                }

                // Update APN settings
                try {
                    // A false result counts as failure and nothing is stored. On success,
                    // settings.id goes into lastUpdate, which selectApn and clearApns later use to
                    // find the backup row.
                    if (apnPolicy.updateApnSettings(settings)) {
                        // Get ID for newly created APN configuration
                        apn.setLastUpdate(settings.id);
                        if (old != null) {
                            // An existing record keeps its original creation time, which selectApn
                            // later uses to delete it from the store.
                            apn.setCreationTime(old.getCreationTime());
                            store.updateApn(apn);
                        } else {
                            store.insertApn(apn);
                        }
                    } else {
                        throw new Exception("Unknow error");
                    }
                } catch (final SecurityException e) {
                    KnoxHelper.scheduleImmediateKpeCheck(context);
                    // Rethrown after scheduling the check, so the outer catch still reports the
                    // failure.
                    throw e;
                }
            }
        } catch (final Exception e) {
            // Callers see only a plain Exception; the original type and stack are dropped, and
            // only the message text is kept.
            throw new Exception(String.format("Failed add APN configuration. Error message: %s", e.getMessage()));
        }
    }
}
