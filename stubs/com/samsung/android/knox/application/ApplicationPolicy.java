// Stand-in for the Samsung Knox SDK's ApplicationPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;

import java.util.List;

public class ApplicationPolicy {
    public boolean setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
        throw new SecurityException("Knox licence not activated");
    }

    public Bundle getApplicationRestrictions(ComponentName admin, String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public List<String> getPackagesFromNotificationBlackList() {
        throw new SecurityException("Knox licence not activated");
    }

    public int addPackagesToNotificationBlackList(List<String> packages) {
        throw new SecurityException("Knox licence not activated");
    }

    public int removePackagesFromNotificationBlackList(List<String> packages) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setApplicationInstallationMode(int mode) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setApplicationUninstallationMode(int mode) {
        throw new SecurityException("Knox licence not activated");
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        throw new SecurityException("Knox licence not activated");
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setEnableApplication(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setDisableApplication(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getApplicationStateEnabled(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public void enableAndroidBrowser() {
        throw new SecurityException("Knox licence not activated");
    }

    public void disableAndroidBrowser() {
        throw new SecurityException("Knox licence not activated");
    }

    public void enableAndroidMarket() {
        throw new SecurityException("Knox licence not activated");
    }

    public void disableAndroidMarket() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setApplicationInstallationEnabled(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setApplicationUninstallationEnabled(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean installApplication(String apkFilePath, boolean installOnSdCard) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean updateApplication(String apkFilePath) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        throw new SecurityException("Knox licence not activated");
    }

    public int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int permState) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean addHomeShortcut(String packageName, String homePackageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public List<ComponentName> getHomeShortcuts(String homePackageName, boolean includeHotSeat) {
        throw new SecurityException("Knox licence not activated");
    }

    public long getApplicationCodeSize(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public long getApplicationDataSize(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public long getApplicationCacheSize(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public int addPackageToBatteryOptimizationWhiteList(AppIdentity appIdentity) {
        throw new SecurityException("Knox licence not activated");
    }
}
