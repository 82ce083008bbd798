package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/** Helper class that manages DPC component state. */
class DpcPermissionHelper {
  private final ComponentName adminComponent;
  private final Context context;
  private final DeviceFeatures policyChecker;

  DpcPermissionHelper(
      Context context, ComponentName adminComponent, DeviceFeatures policyChecker) {
    this.adminComponent = adminComponent;
    this.context = context;
    this.policyChecker = policyChecker;
  }

  /** Enables a service component. */
  private void enableService(ServiceInfo service) {
    // Returns early when the service info already reports enabled, so no component setting is
    // written.
    if (service.enabled) {
      // Service already enabled.
      return;
    }

    // Enable service for other callers.
    Log.i("dpcsupport", String.format("Enabling service %s.", service.name));
    PackageManager pm = context.getPackageManager();
    // DONT_KILL_APP keeps this app's process running while the component state changes.
    pm.setComponentEnabledSetting(
        new ComponentName(context, service.name),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
  }

  /** @return the package info from the manifest for our package. */
  private PackageInfo getOwnPackageInfo(int flags) {
    PackageManager pm = context.getPackageManager();
    try {
      // A failed lookup gives null instead of an exception; both callers below treat null as
      // failure and return false.
      return pm.getPackageInfo(context.getPackageName(), flags);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("dpcsupport", "Could not find own package.", e);
      return null;
    }
  }

  /** @return whether a permission is granted. Only accessible on SDK 23+. */
  @TargetApi(Build.VERSION_CODES.M)
  private boolean isPermissionGranted(ComponentName admin, String packageName, String permission) {
    // Compares exactly with GRANTED, so both the default and the denied state count as not
    // granted.
    DevicePolicyManager dpm =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    return dpm.getPermissionGrantState(admin, packageName, permission)
        == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
  }

  /** @return whether a permission is dangerous or not. */
  private boolean isDangerousPermission(String permissionId) {
    PackageManager pm = context.getPackageManager();

    PermissionInfo permission;
    try {
      permission = pm.getPermissionInfo(permissionId, 0);
    } catch (PackageManager.NameNotFoundException ex) {
      Log.e("dpcsupport", "Failed to look up permission.", ex);
      // An unknown permission name counts as not dangerous, so grantPermissionIfNeeded skips it.
      return false;
    }

    // Masks off the protection flag bits and compares the base level with PROTECTION_DANGEROUS.
    return permission != null
        && (permission.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
            == PermissionInfo.PROTECTION_DANGEROUS;
  }

  /** Grant permission if it's not granted already. */
  private void grantPermissionIfNeeded(String permission) {
    // Stops at the first false check: grants need policy management, and only dangerous
    // permissions not yet granted are written, so repeated calls change nothing.
    if (policyChecker.canManagePolicies()
        && isDangerousPermission(permission)
        && !isPermissionGranted(adminComponent, context.getPackageName(), permission)) {
      ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
          .setPermissionGrantState(
              adminComponent,
              context.getPackageName(),
              permission,
              DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    }
  }

  /**
   * Given a list of permissions, validate that they exist within the set of requested permissions.
   * Grant permissions if necessary and possible.
   */
  boolean grantRequiredPermissions(String[] neededPermissions) {
    PackageInfo packageInfo =
        getOwnPackageInfo(PackageManager.GET_PERMISSIONS);
    if (packageInfo == null) {
      return false;
    }

    List<String> dpcPermissions = Arrays.asList(packageInfo.requestedPermissions);
    // Returns false at the first permission missing from the manifest, so earlier ones may already
    // be granted by then. An empty array gives true.
    for (String neededPermission : neededPermissions) {
      if (!dpcPermissions.contains(neededPermission)) {
        Log.e(
            "dpcsupport",
            "Missing required permission from manifest: " + neededPermission);
        return false;
      }
      // The grant outcome is not checked; true means every permission is declared, not that each
      // was granted.
      grantPermissionIfNeeded(neededPermission);
    }
    return true;
  }

  /**
   * Enable an exported service.
   *
   * @param serviceClassName canonical class name of the service to enable.
   */
  boolean enableExportedService(String serviceClassName) {
    // False when the package info, the service list or a service with that exact name is absent.
    PackageInfo packageInfo = getOwnPackageInfo(PackageManager.GET_SERVICES);
    if (packageInfo == null) {
      return false;
    }
    ServiceInfo[] services = packageInfo.services;
    if (services == null) {
      return false;
    }

    for (ServiceInfo service : services) {
      if (service.name.equals(serviceClassName)) {
        // A service with that name that is not exported is refused and never enabled.
        if (!service.exported) {
          Log.e("dpcsupport", String.format("Service %s not exported.", service.name));
          return false;
        }

        enableService(service);
        return true;
      }
    }

    return false;
  }
}
