/*
 * Reads and toggles two numbered application lists, 3 and 5, of the vendor DevicePolicies API for
 * this app's admin component. Whether the fixed package name "com.dummydomain.dummyapp" is in a
 * list serves as that list's on/off state. The isAppBlocked methods report true when that package
 * is absent or the list feature is unsupported. The setList methods compare the request against
 * those getters, then either clear the whole list or add the package. Every public method first
 * checks EnterpriseSupport for the list feature and does nothing, or reports blocked, without it.
 */
package app.common;

import android.content.ComponentName;
import android.content.Context;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.velnenor.enterprise.DevicePolicies;
import com.velnenor.enterprise.support.EnterpriseSupport;

public class AppListPolicy {
    private final ComponentName adminComponent;
    private final Context appContext;
    private final DevicePolicies devicePolicies;

    public AppListPolicy(Context context) {
        adminComponent = PolicyAdminReceiver.getComponentName(context);
        appContext = context.getApplicationContext();
        devicePolicies = new DevicePolicies(context);
    }

    /**
     * Takes a caller-supplied DevicePolicies instead of building one, so every list call goes to
     * that object.
     */
    public AppListPolicy(Context context, DevicePolicies devicePolicies) {
        adminComponent = PolicyAdminReceiver.getComponentName(context);
        appContext = context.getApplicationContext();
        this.devicePolicies = devicePolicies;
    }

    public boolean isAppBlockedInList3() {
        if (!EnterpriseSupport.isFeatureSupported(appContext,
                EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST))
            return true;

        // Example: list 3 holds the fixed package, so isApplicationListed is true and this returns
        // false.
        return !devicePolicies.isApplicationListed(adminComponent,
                "com.dummydomain.dummyapp", 3);
    }

    public boolean isAppBlockedInList5() {
        if (!EnterpriseSupport.isFeatureSupported(appContext,
                EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST))
            return true;

        return !devicePolicies.isApplicationListed(adminComponent,
                "com.dummydomain.dummyapp", 5);
    }

    public void setList3Enabled(boolean enabled) {
        if (!EnterpriseSupport.isFeatureSupported(appContext,
                EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST))
            return;

        // Skips the call when the list is already in the requested state, so a repeated
        // setList3Enabled(true) does not clear the list again.
        if (isAppBlockedInList3() == enabled)
            return;

        // Enabling clears every entry of list 3, including packages added through addAppToList3,
        // and isAppBlockedInList3 then returns true.
        if (enabled)
            devicePolicies.removeAllApplicationsFromList(adminComponent, 3);
        else if (!devicePolicies.isApplicationListed(adminComponent,
                "com.dummydomain.dummyapp", 3)) {
            String[] dummy = { "com.dummydomain.dummyapp" };
            devicePolicies.addApplicationsToList(adminComponent, dummy, 3);
        }
    }

    public void setList5Enabled(boolean enabled) {
        if (!EnterpriseSupport.isFeatureSupported(appContext,
                EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST))
            return;

        // Same state check and branches as setList3Enabled, applied to list 5.
        if (isAppBlockedInList5() == enabled)
            return;

        if (enabled)
            devicePolicies.removeAllApplicationsFromList(adminComponent, 5);
        else if (!devicePolicies.isApplicationListed(adminComponent,
                "com.dummydomain.dummyapp", 5)) {
            String[] dummy = { "com.dummydomain.dummyapp" };
            devicePolicies.addApplicationsToList(adminComponent, dummy, 5);
        }
    }

    public void addAppToList3(String packageName) {
        if (!EnterpriseSupport.isFeatureSupported(appContext,
                EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST))
            return;

        // The list API takes arrays, so the single package name is wrapped in a one-element array.
        String[] packages = { packageName };
        devicePolicies.addApplicationsToList(adminComponent, packages, 3);
    }

    public void addAppToList5(String packageName) {
        if (!EnterpriseSupport.isFeatureSupported(appContext,
                EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST))
            return;

        String[] packages = { packageName };
        devicePolicies.addApplicationsToList(adminComponent, packages, 5);
    }
}
