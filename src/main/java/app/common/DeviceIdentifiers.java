/*
 * Returns three device identifiers, each cached in the private preferences file
 * "uniqueueIdentifiers" after the first non-empty lookup. Later calls read the stored value
 * without querying the device again. Empty results are never stored, so a later call repeats the
 * lookup.
 */
package app.common;

import app.config.DevicePolicyUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

public abstract class DeviceIdentifiers {

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("uniqueueIdentifiers",
                Context.MODE_PRIVATE);

        String androidId = prefs.getString("androidId", "");
        if (!TextUtils.isEmpty(androidId))
            return androidId;

        // When running as profile owner with nothing cached, returns "" without reading the secure
        // setting.
        if (DevicePolicyUtils.isProfileOwner(context))
            return "";

        androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (!TextUtils.isEmpty(androidId))
            prefs.edit().putString("androidId", androidId).apply();

        return androidId;
    }

    public static String getImei(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("uniqueueIdentifiers",
                Context.MODE_PRIVATE);

        String imei = prefs.getString("imei", "");
        if (!TextUtils.isEmpty(imei))
            return imei;

        imei = new DeviceInfo(context).getImei();
        // Turns any empty or null lookup result into "", while getSerialNumber hands back the
        // fetched value unchanged.
        if (!TextUtils.isEmpty(imei)) {
            prefs.edit().putString("imei", imei).apply();
            return imei;
        }

        return "";
    }

    public static String getSerialNumber(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("uniqueueIdentifiers",
                Context.MODE_PRIVATE);

        String serialNumber = prefs.getString("serialNumber", "");
        if (!TextUtils.isEmpty(serialNumber))
            return serialNumber;

        // The uncached value comes from DeviceInfo.getSerialNumber2 and is returned even when
        // empty.
        serialNumber = new DeviceInfo(context).getSerialNumber2();

        if (!TextUtils.isEmpty(serialNumber))
            prefs.edit().putString("serialNumber", serialNumber).apply();

        return serialNumber;
    }
}
