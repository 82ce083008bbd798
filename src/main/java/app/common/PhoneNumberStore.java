/*
 * Keeps a SIM-serial-to-phone-number table in the app database, first moving any SIM data stored
 * in preferences into that table and clearing it from preferences. Reads return a map built from
 * every row. Writes insert only when both values are non-empty and the serial is not yet stored.
 */
package app.common;

import app.config2.MdmDatabaseHelper;
import device.info.SimInfo2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PhoneNumberStore {

    public static Map<String, String> getPhoneNumbers(Context context) {
        // Pending preference data is migrated on every read, so getPhoneNumber triggers it as
        // well.
        SimInfo2 simData = PreferenceStore.loadSimData(context);
        if (simData != null) {
            savePhoneNumber(context, simData.getSimSerialNumber(), simData.getPhoneNumber());
            PreferenceStore.clearExtraSimData(context);
        }
        return queryPhoneNumbers(context);
    }

    private static Map<String, String> queryPhoneNumbers(Context context) {
        Map<String, String> result = new HashMap<>();
        try (Cursor cursor = MdmDatabaseHelper.getInstance(context).getReadableDatabase().query(
                "PhoneNumbers",
                null, null, null, null, null, null)) {
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop does
            // not run and an empty map is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int serialIdx = cursor.getColumnIndex("SimSerialNumber");
                int phoneIdx = cursor.getColumnIndex("PhoneNumber");
                if (serialIdx != -1 && phoneIdx != -1) {
                    String serial = cursor.getString(serialIdx);
                    String phone = cursor.getString(phoneIdx);
                    // If several rows share a serial, the last one read replaces the earlier ones
                    // in the map.
                    result.put(serial, phone);
                }
                cursor.moveToNext();
            }
        }
        return result;
    }

    public static String getPhoneNumber(Context context, String simSerialNumber) {
        return getPhoneNumbers(context).get(simSerialNumber);
    }

    public static void savePhoneNumber(Context context, String simSerialNumber, String phoneNumber) {

        if (TextUtils.isEmpty(simSerialNumber) || TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        Map<String, String> phoneNumbers = queryPhoneNumbers(context);
        // An existing serial keeps its first stored number; a new number for it is ignored rather
        // than updated.
        if (phoneNumbers.containsKey(simSerialNumber)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("SimSerialNumber", simSerialNumber);
        values.put("PhoneNumber", phoneNumber);
        values.put("CreatedTime", System.currentTimeMillis());
        MdmDatabaseHelper.getInstance(context).getWritableDatabase().insert(
                "PhoneNumbers",
                null, values);
    }

}
