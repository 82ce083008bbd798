package app.common;

import app.config.DevicePolicyUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.admin.SystemUpdateInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the device: its vendor management APIs, identifiers, SIM slots, hardware, network
 * and accounts. A value that needs a permission the app does not hold reads as null.
 */
public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * One SIM slot. Operator codes are the MCC followed by the MNC. simState is a
     * TelephonyManager.SIM_STATE_* value and phoneType a TelephonyManager.PHONE_TYPE_* value.
     */
    public static class PhoneInfo {
        public String slotIndex;
        public int simState;
        public int phoneType;
        public String imei;
        public String serialNumber;
        public String phoneNumber;
        public String displayName;
        public String softwareVersion;
        public String simOperator;
        public String simOperatorName;
        public String networkOperator;
        public String networkOperatorName;
        public boolean isEmbedded;
        public boolean isDataRoaming;
        public boolean isDefaultSubscription;
        public boolean isDefaultVoice;
        public boolean isDefaultData;
    }

    /** Working memory in bytes. */
    public static class MemoryStats {
        public double total;
        public double available;
    }

    /** Internal storage (the data partition) in bytes. */
    public static class StorageStats {
        public double total;
        public double free;
    }

    public static class WifiDetails {
        public String macAddress;
        public String ipAddress;
        public String ssid;
    }

    /**
     * A Samsung device that offers the Knox management API.
     */
    public static boolean isKnoxSupported() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && EnterpriseDeviceManager.getAPILevel() > 0;
    }

    /**
     * A Sony device whose firmware carries the vendor's enterprise API.
     */
    public static boolean isSonyDevice() {
        if (!Build.MANUFACTURER.toLowerCase(Locale.US).contains("sony")) {
            return false;
        }
        try {
            Class.forName("com.velnenor.enterprise.DevicePolicies");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * A device whose vendor API lets this app manage it without being device or profile owner.
     */
    public static boolean isEnterpriseDevice() {
        return isKnoxSupported() || isSonyDevice();
    }

    /**
     * The Android id, which identifies this device to the management server.
     */
    public static String getDeviceId(Context context) {
        return DeviceIdentifiers.getAndroidId(context);
    }

    /**
     * The system update the device has received but not installed, or null when there is none.
     * Needs API 26 and device or profile owner.
     */
    public static JSONObject getPendingSystemUpdateJson(Context context) throws JSONException {
        SystemUpdateInfo info = DevicePolicyUtils.getDevicePolicyManager(context)
                .getPendingSystemUpdate(PolicyAdminReceiver.getComponentName(context));
        if (info == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("ReceivedTime", TimeUtils.formatMillisUtc(info.getReceivedTime()));
        json.put("SecurityPatchState", info.getSecurityPatchState());
        return json;
    }

    /**
     * One entry per SIM slot. The SIM's own fields stay unset for a slot without an active
     * subscription.
     */
    public List<PhoneInfo> getPhoneInfoList() {
        List<PhoneInfo> list = new ArrayList<>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return list;
        }
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
            final int slotIndex = slot;
            PhoneInfo info = new PhoneInfo();
            info.slotIndex = String.valueOf(slot);
            info.simState = Build.VERSION.SDK_INT >= 26 ? tm.getSimState(slot) : tm.getSimState();
            info.imei = readOrNull(() -> Build.VERSION.SDK_INT >= 26 ? tm.getImei(slotIndex) : tm.getDeviceId(slotIndex));
            SubscriptionInfo sub = sm != null ? readOrNull(() -> sm.getActiveSubscriptionInfoForSimSlotIndex(slotIndex)) : null;
            if (sub == null) {
                info.phoneType = tm.getPhoneType();
                list.add(info);
                continue;
            }
            int subId = sub.getSubscriptionId();
            TelephonyManager subTm = tm.createForSubscriptionId(subId);
            info.phoneType = subTm.getPhoneType();
            info.serialNumber = sub.getIccId();
            info.displayName = sub.getDisplayName() != null ? sub.getDisplayName().toString() : null;
            info.isEmbedded = Build.VERSION.SDK_INT >= 28 && sub.isEmbedded();
            info.isDefaultSubscription = subId == SubscriptionManager.getDefaultSubscriptionId();
            info.isDefaultVoice = subId == SubscriptionManager.getDefaultVoiceSubscriptionId();
            info.isDefaultData = subId == SubscriptionManager.getDefaultDataSubscriptionId();
            info.phoneNumber = readOrNull(subTm::getLine1Number);
            info.softwareVersion = readOrNull(subTm::getDeviceSoftwareVersion);
            info.simOperator = subTm.getSimOperator();
            info.simOperatorName = subTm.getSimOperatorName();
            info.networkOperator = subTm.getNetworkOperator();
            info.networkOperatorName = subTm.getNetworkOperatorName();
            info.isDataRoaming = subTm.isNetworkRoaming();
            list.add(info);
        }
        return list;
    }

    /**
     * The default subscription's slot, else the first slot, else an empty PhoneInfo.
     */
    public PhoneInfo getPhoneInfo() {
        List<PhoneInfo> list = getPhoneInfoList();
        for (PhoneInfo info : list) {
            if (info.isDefaultSubscription) {
                return info;
            }
        }
        return list.isEmpty() ? new PhoneInfo() : list.get(0);
    }

    @SuppressWarnings("deprecation")
    public String getImei() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        return readOrNull(() -> Build.VERSION.SDK_INT >= 26 ? tm.getImei() : tm.getDeviceId());
    }

    /**
     * The hardware serial number.
     */
    @SuppressWarnings("deprecation")
    public String getSerialNumber2() {
        return Build.VERSION.SDK_INT >= 26 ? readOrNull(Build::getSerial) : Build.SERIAL;
    }

    /**
     * The managed Google Play account, or null when the device has none.
     */
    public Account getWorkAccount() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google.work");
        return accounts.length > 0 ? accounts[0] : null;
    }

    public String getWorkAccountName() {
        Account account = getWorkAccount();
        return account != null ? account.name : null;
    }

    /**
     * The "Hardware" line of /proc/cpuinfo, or Build.HARDWARE when there is none.
     */
    public String getCpuHardware() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Hardware") && line.indexOf(':') > 0) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            // Falls through to the build's value.
        }
        return Build.HARDWARE;
    }

    /**
     * The full size of the default display, system bars included.
     */
    @SuppressWarnings("deprecation")
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public MemoryStats getMemoryStats() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        MemoryStats stats = new MemoryStats();
        stats.total = memoryInfo.totalMem;
        stats.available = memoryInfo.availMem;
        return stats;
    }

    public StorageStats getStorageStats() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        StorageStats stats = new StorageStats();
        stats.total = statFs.getTotalBytes();
        stats.free = statFs.getAvailableBytes();
        return stats;
    }

    /**
     * The device's name as other devices see it over Bluetooth.
     */
    public String getBluetoothName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? readOrNull(adapter::getName) : null;
    }

    public String getBluetoothAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? readOrNull(adapter::getAddress) : null;
    }

    /**
     * The battery charge in percent.
     */
    public int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * The current Wi-Fi connection: MAC address, IPv4 address as dotted text and the SSID without
     * its quotes.
     */
    @SuppressWarnings("deprecation")
    public WifiDetails getWifiDetails() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        WifiDetails details = new WifiDetails();
        details.macAddress = wifiInfo.getMacAddress();
        // getIpAddress holds the address's first byte in its lowest bits.
        int ip = wifiInfo.getIpAddress();
        details.ipAddress = String.format(Locale.US, "%d.%d.%d.%d",
                ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
        details.ssid = CommonUtils.stripQuotes(wifiInfo.getSSID());
        return details;
    }

    /**
     * The version of the Knox management API (EDM), or null without Knox.
     */
    public String getEnterpriseVersion() {
        return isKnoxSupported() ? KnoxHelper.getEdmVersion() : null;
    }

    /**
     * The Knox version, or null without Knox.
     */
    public String getKnoxIdentifier() {
        return isKnoxSupported() ? KnoxHelper.getKnoxVersion() : null;
    }

    public boolean isDataRoamingEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0) == 1;
    }

    /**
     * True when an su binary is present in one of the usual folders.
     */
    public boolean isDeviceRooted() {
        String[] folders = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/", "/su/bin/"};
        for (String folder : folders) {
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a value that needs a permission; without the permission the value is null.
     */
    private static <T> T readOrNull(Supplier<T> read) {
        try {
            return read.get();
        } catch (SecurityException e) {
            return null;
        }
    }
}
