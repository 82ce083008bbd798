/*
 * Public entry point that turns on the restrictions proxy: it enables the exported proxy service
 * through DpcPermissionHelper and, if that works, records the admin component so that
 * RestrictionsProxyHandler acts on requests. Both constructor arguments are checked for null up
 * front.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

@TargetApi(21)
public class RestrictionsProxyInstaller {
    private static final String LOG_TAG = "dpcsupport";
    private final ComponentName adminComponent;
    private final Context context;

    public RestrictionsProxyInstaller(Context context, ComponentName adminComponent) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        } else if (adminComponent == null) {
            throw new NullPointerException("Admin component cannot be null");
        } else {
            this.context = context;
            this.adminComponent = adminComponent;
        }
    }

    /**
     * A false result from enableExportedService is treated as the service missing from the
     * manifest: it is logged and thrown as IllegalStateException, and nothing is stored.
     */
    public void enable() {
        DpcPermissionHelper permissionHelper = new DpcPermissionHelper(this.context,
                this.adminComponent, new DeviceFeatures(this.context));
        if (permissionHelper.enableExportedService(
                "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy")) {
            RestrictionsProxyHandler.enableProxy(this.context, this.adminComponent);
            return;
        } else {
            Log.e(LOG_TAG, String.format("Missing service %s in manifest.",
                    new Object[]{"com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy"}));
            throw new IllegalStateException(String.format("Missing service %s in manifest.",
                    new Object[]{"com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy"}));
        }
    }
}
