// Stand-in for the Samsung Knox SDK's ApplicationPolicy (not served by any registry): keeps the app
// lists, disabled apps, restrictions and shortcuts that the app sets; it installs nothing.
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    private final Map<String, Bundle> restrictions = new HashMap<>();
    private final List<String> notificationBlackList = new ArrayList<>();
    private final List<String> blackList = new ArrayList<>();
    private final List<String> whiteList = new ArrayList<>();
    private final Set<String> disabledApps = new HashSet<>();
    private final List<String> homeShortcuts = new ArrayList<>();

    public boolean setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
        restrictions.put(packageName, settings);
        return true;
    }

    public Bundle getApplicationRestrictions(ComponentName admin, String packageName) {
        return restrictions.get(packageName);
    }

    public List<String> getPackagesFromNotificationBlackList() {
        return new ArrayList<>(notificationBlackList);
    }

    public int addPackagesToNotificationBlackList(List<String> packages) {
        notificationBlackList.addAll(packages);
        return 0;
    }

    public int removePackagesFromNotificationBlackList(List<String> packages) {
        notificationBlackList.removeAll(packages);
        return 0;
    }

    public boolean setApplicationInstallationMode(int mode) {
        return true;
    }

    public boolean setApplicationUninstallationMode(int mode) {
        return true;
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        return Collections.singletonList(new AppControlInfo(blackList));
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        return Collections.singletonList(new AppControlInfo(whiteList));
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        return blackList.add(packageName);
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        return blackList.remove(packageName);
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        return whiteList.add(packageName);
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        return whiteList.remove(packageName);
    }

    public boolean setEnableApplication(String packageName) {
        disabledApps.remove(packageName);
        return true;
    }

    public boolean setDisableApplication(String packageName) {
        disabledApps.add(packageName);
        return true;
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return !disabledApps.contains(packageName);
    }

    public void enableAndroidBrowser() {
        setEnableApplication("com.android.browser");
    }

    public void disableAndroidBrowser() {
        setDisableApplication("com.android.browser");
    }

    public void enableAndroidMarket() {
        setEnableApplication("com.android.vending");
    }

    public void disableAndroidMarket() {
        setDisableApplication("com.android.vending");
    }

    public boolean setApplicationInstallationEnabled(String packageName) {
        return true;
    }

    public boolean setApplicationUninstallationEnabled(String packageName) {
        return true;
    }

    public boolean installApplication(String apkFilePath, boolean installOnSdCard) {
        return true;
    }

    public boolean updateApplication(String apkFilePath) {
        return true;
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        return true;
    }

    public int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int permState) {
        return 0;
    }

    public boolean addHomeShortcut(String packageName, String homePackageName) {
        return homeShortcuts.add(packageName);
    }

    public List<ComponentName> getHomeShortcuts(String homePackageName, boolean includeHotSeat) {
        List<ComponentName> shortcuts = new ArrayList<>();
        for (String packageName : homeShortcuts) {
            shortcuts.add(new ComponentName(packageName, packageName));
        }
        return shortcuts;
    }

    /** The stand-in device does not measure apps: -1 means the size is unknown. */
    public long getApplicationCodeSize(String packageName) {
        return -1L;
    }

    public long getApplicationDataSize(String packageName) {
        return -1L;
    }

    public long getApplicationCacheSize(String packageName) {
        return -1L;
    }

    public int addPackageToBatteryOptimizationWhiteList(AppIdentity appIdentity) {
        return 0;
    }
}
