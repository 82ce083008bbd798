/*
 * Applies managed app configuration by handing a package's restrictions bundle to
 * DevicePolicyManager under this app's admin component, which needs device or profile owner
 * status.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.welnera.mdm.lib.PolicyAdminReceiver;

public class AppRestrictionsManager implements AppRestrictionManager {
    private final Context context;

    public AppRestrictionsManager(Context context) {
        this.context = context;
    }

    @Override
    public void setAppRestrictions(String packageName, Bundle restrictions) {
        DevicePolicyManager manager = DevicePolicyUtils.getDevicePolicyManager(this.context);
        ComponentName adminName = PolicyAdminReceiver.getComponentName(this.context);
        // The bundle replaces the package's earlier restrictions as a whole rather than merging
        // with them.
        manager.setApplicationRestrictions(adminName, packageName, restrictions);
    }
}
