// Stand-in for the phone maker's enterprise SDK (com.velnenor.enterprise, not served by any registry):
// DevicePolicies of one device, keeping the app lists and the switches that the app sets. It holds the
// members the app calls, and the ones EnterpriseSupport probes for the features the app uses.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DevicePolicies {
    private static final Map<Integer, Set<String>> applicationLists = new HashMap<>();
    private static final Map<String, Boolean> disabled = new HashMap<>();

    public DevicePolicies(Context context) {
    }

    private static Set<String> list(int list) {
        Set<String> packages = applicationLists.get(list);
        if (packages == null) {
            packages = new LinkedHashSet<>();
            applicationLists.put(list, packages);
        }
        return packages;
    }

    private static boolean setDisabled(String name, boolean value) {
        disabled.put(name, value);
        return true;
    }

    private static boolean isDisabled(String name) {
        return Boolean.TRUE.equals(disabled.get(name));
    }

    public boolean addApplicationsToList(ComponentName admin, String[] packages, int list) {
        return list(list).addAll(Arrays.asList(packages));
    }

    public boolean removeAllApplicationsFromList(ComponentName admin, int list) {
        list(list).clear();
        return true;
    }

    public boolean isApplicationListed(ComponentName admin, String packageName, int list) {
        return list(list).contains(packageName);
    }

    public boolean setBrowserDisabled(ComponentName admin, boolean value) {
        return setDisabled("browser", value);
    }

    public boolean isBrowserDisabled(ComponentName admin) {
        return isDisabled("browser");
    }

    public boolean setFactoryResetDisabled(ComponentName admin, boolean value) {
        return setDisabled("factoryReset", value);
    }

    public boolean getFactoryResetDisabled() {
        return isDisabled("factoryReset");
    }

    public boolean setUsbDebuggingDisabled(ComponentName admin, boolean value) {
        return setDisabled("usbDebugging", value);
    }

    public boolean isUsbDebuggingDisabled(ComponentName admin) {
        return isDisabled("usbDebugging");
    }

    public boolean setNonMarketAppsDisabled(ComponentName admin, boolean value) {
        return setDisabled("nonMarketApps", value);
    }

    public boolean isNonMarketAppsDisabled(ComponentName admin) {
        return isDisabled("nonMarketApps");
    }

    public boolean setScreenshotDisabled(ComponentName admin, boolean value) {
        return setDisabled("screenshot", value);
    }

    public boolean isScreenshotDisabled(ComponentName admin) {
        return isDisabled("screenshot");
    }

    public boolean setDataRoamingDisabled(ComponentName admin, boolean value) {
        return setDisabled("dataRoaming", value);
    }

    public boolean isDataRoamingDisabled(ComponentName admin) {
        return isDisabled("dataRoaming");
    }

    public boolean setAutoSyncWhenRoamingDisabled(ComponentName admin, boolean value) {
        return setDisabled("autoSyncWhenRoaming", value);
    }

    public boolean isAutoSyncWhenRoamingDisabled(ComponentName admin) {
        return isDisabled("autoSyncWhenRoaming");
    }

    public boolean isRebootAndShutdownDisabled(ComponentName admin) {
        return false;
    }

    /** The stand-in device accepts the request and does not restart. */
    public boolean reboot() {
        return true;
    }
}
