package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * Reads what this app may manage and what the device offers. The two self-update features have no
 * fixed names: each is the system feature named by a system property (dpcsupport.play_store_primary_feature,
 * dpcsupport.play_store_secondary_feature); without the property the feature counts as absent.
 */
class DeviceFeatures {
  private final Context context;
  private final DevicePolicyManager devicePolicyManager;

  DeviceFeatures(Context context) {
    this.context = context;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  boolean isDeviceOwner() {
    return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
  }

  boolean isProfileOwner() {
    return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
  }

  boolean isDeviceOrProfileOwner() {
    return isDeviceOwner() || isProfileOwner();
  }

  /** Profile owner of a whole user rather than of a work profile. */
  boolean isManagedUser() {
    return isProfileOwner()
        && !((UserManager) context.getSystemService(Context.USER_SERVICE)).isManagedProfile();
  }

  /** Permission grants and application restrictions need an owner on API 23 or later. */
  boolean canManagePolicies() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isDeviceOrProfileOwner();
  }

  /** Play Store's package update service acts for a device or profile owner. */
  boolean canUpdatePlayServices() {
    return isDeviceOrProfileOwner();
  }

  boolean hasPrimaryFeature() {
    return hasFeature(System.getProperty("dpcsupport.play_store_primary_feature"));
  }

  boolean hasSecondaryFeature() {
    return hasFeature(System.getProperty("dpcsupport.play_store_secondary_feature"));
  }

  private boolean hasFeature(String name) {
    return name != null && context.getPackageManager().hasSystemFeature(name);
  }
}
