/*
 * Reads the installed versions of Play Services and the Play Store from PackageManager and
 * compares them with minimum and preferred thresholds. The version getters throw
 * IllegalArgumentException when the package is missing, so callers of the version checks need the
 * package to be installed, which isPlayServicesInstalled and isPlayStoreInstalled can confirm
 * beforehand.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

class PlayVersionChecker {

  private PackageManager packageManager;

  PlayVersionChecker(Context appContext) {
    this.packageManager = appContext.getPackageManager();
  }

  private int getPlayServicesVersion() {
    try {
      return packageManager.getPackageInfo("com.google.android.gms", 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalArgumentException("Play Services not installed", e);
    }
  }

  static int getRequiredPlayServicesVersion(int preferredVersion) {
    // Example: preferredVersion 0 yields 11200000 below Android 15 and 243100000 from Android 15
    // on; preferredVersion 250000000 yields 250000000 on either.
    int baseVersion =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
            ? 243100000
            : 11200000;
    return Math.max(baseVersion, preferredVersion);
  }

  int getPlayStoreVersion() {
    try {
      return packageManager.getPackageInfo("com.android.vending", 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalArgumentException("Play Store not installed", e);
    }
  }

  long getPlayStoreLastUpdateTime() {
    try {
      return packageManager.getPackageInfo("com.android.vending", 0).lastUpdateTime;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalArgumentException("Play Store not installed", e);
    }
  }

  boolean isPackageInstalled(String packageName) {
    try {
      packageManager.getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  boolean isPlayServicesInstalled() {
    return isPackageInstalled("com.google.android.gms");
  }

  boolean isPlayServicesVersionPreferred(int minVersion, int preferredVersion) {
    int actualVersion = getPlayServicesVersion();
    // The larger of minVersion and the SDK-based required version wins; for example minVersion
    // 12000000 with preferredVersion 0 below Android 15 gives 12000000.
    int preferred = Math.max(minVersion, getRequiredPlayServicesVersion(preferredVersion));

    Log.i(
        "dpcsupport",
        String.format(
            "Play Services preferred version %d, actual version %d.", preferred, actualVersion));
    return actualVersion >= preferred;
  }

  boolean isPlayServicesVersionRequired(int minVersion) {
    int actualVersion = getPlayServicesVersion();
    // Unlike the preferred check, minVersion here only competes with the SDK-based base version.
    int required = getRequiredPlayServicesVersion(minVersion);

    Log.i(
        "dpcsupport",
        String.format(
            "Play Services required version %d, actual version %d.", required, actualVersion));
    return actualVersion >= required;
  }

  boolean isPlayStoreInstalled() {
    return isPackageInstalled("com.android.vending");
  }

  boolean isPlayStoreVersionPreferred(int minVersion) {
    int actualVersion = getPlayStoreVersion();
    // The Play Store threshold never drops below 80711100, whatever minVersion is.
    int preferred = Math.max(minVersion, 80711100);

    Log.i(
        "dpcsupport",
        String.format(
            "Play Store preferred version %d, actual version %d.", preferred, actualVersion));
    return actualVersion >= preferred;
  }

  boolean isPlayStoreVersionRequired() {
    int actualVersion = getPlayStoreVersion();

    Log.i(
        "dpcsupport",
        String.format(
            "Play Store required version %d, actual version %d.",
            80711100, actualVersion));
    return actualVersion >= 80711100;
  }
}
