/*
 * Applies an app-list restriction policy through the DevicePolicies numbered lists, keeping this
 * app and com.android.settings out of the block list and always in the allow list. applyAppPolicy
 * empties lists 0 to 3 and builds the block and allow arrays from the RestrictionsConfig. It then
 * writes those arrays to different list numbers, depending on whether the app is device owner and
 * whether all apps are blocked. The browser switch is set separately, under its own feature check.
 */
package enterprise.policy;

import app.config.AppPolicy;
import app.config.DevicePolicyUtils;

import app.config2.RestrictionsConfig;

import app.common.AppListPolicy;

import android.content.ComponentName;
import android.content.Context;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.velnenor.enterprise.DevicePolicies;
import com.velnenor.enterprise.support.EnterpriseSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppWhitelistPolicy implements AppPolicy {
    /**
     * Returns the entries of allPackages that match none of excluded, keeping their original
     * order; each entry is compared against excluded from index 0 until a match or the last index.
     * Example: [a, com.android.settings, b] with excluded [own, com.android.settings] gives [a,
     * b]. Duplicates in allPackages are kept.
     */
    private List<String> excludePackages(List<String> allPackages, String... excluded) {
        List<String> retained = new ArrayList();
        for (String s : allPackages) {
            boolean exclude = false;
            int j = 0;
            while (true) {
                if (excluded[j].equals(s)) {
                    exclude = true;
                }
                if (exclude || j >= excluded.length - 1) {
                    break;
                }
                j++;
            }
            if (!exclude) {
                retained.add(s);
            }
        }
        return retained;
    }

    @Override
    public void applyAppPolicy(Context context, RestrictionsConfig policy) {
        ComponentName componentName = PolicyAdminReceiver.getComponentName(context);
        DevicePolicies devicePolicyManager = new DevicePolicies(context);
        if (EnterpriseSupport.isFeatureSupported(context, EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST)) {
            boolean isOwner = DevicePolicyUtils.isDeviceOwner(context);
            AppListPolicy appListPolicy = new AppListPolicy(context, devicePolicyManager);
            // All four lists are emptied before adding, so each call replaces the previous policy
            // rather than adding to it. Lists 2 and 3 are cleared inside try blocks whose failures
            // are ignored, while failures on lists 0 and 1 propagate.
            devicePolicyManager.removeAllApplicationsFromList(componentName, 0);
            try {
                devicePolicyManager.removeAllApplicationsFromList(componentName, 2);
            } catch (Throwable th) {
            }
            devicePolicyManager.removeAllApplicationsFromList(componentName, 1);
            try {
                devicePolicyManager.removeAllApplicationsFromList(componentName, 3);
            } catch (Throwable th) {
            }
            List<String> blackList = excludePackages(policy.getBlockedApps(), context.getPackageName(), "com.android.settings");
            // The allow list always starts with this app and com.android.settings, followed by the
            // allowed apps as given, with no duplicate removal.
            List<String> whiteList = new ArrayList(Arrays.asList(new String[]{context.getPackageName(), "com.android.settings"}));
            whiteList.addAll(policy.getAllowedApps());
            String[] blacklistAppArray = blackList.toArray(new String[blackList.size()]);
            String[] whitelistPackages = whiteList.toArray(new String[whiteList.size()]);
            // As device owner, block-all writes the allow list to list 3 only; otherwise a
            // non-empty block list goes to list 2. Errors from either call are swallowed.
            if (isOwner) {
                if (policy.isBlockAllApps()) {
                    try {
                        devicePolicyManager.addApplicationsToList(componentName, whitelistPackages, 3);
                    } catch (Exception e) {
                    }
                } else if (blacklistAppArray.length > 0) {
                    try {
                        devicePolicyManager.addApplicationsToList(componentName, blacklistAppArray, 2);
                    } catch (Exception e) {
                    }
                }
            } else if (policy.isBlockAllApps()) {
                devicePolicyManager.addApplicationsToList(componentName, whitelistPackages, 1);
                try {
                    devicePolicyManager.addApplicationsToList(componentName, whitelistPackages, 3);
                } catch (Exception e) {
                }
            } else {
                if (blacklistAppArray.length > 0) {
                    // The block list is written to list 0, and also to list 2 only when installing
                    // apps is allowed.
                    devicePolicyManager.addApplicationsToList(componentName, blacklistAppArray, 0);
                    if (policy.isAllowInstallingApps()) {
                        try {
                            devicePolicyManager.addApplicationsToList(componentName, blacklistAppArray, 2);
                        } catch (Exception e) {
                        }
                    }
                }
                // These two flags are set from the policy even when the block list is empty.
                appListPolicy.setList5Enabled(policy.isAllowRemovingApps());
                appListPolicy.setList3Enabled(policy.isAllowInstallingApps());
            }
        }
        // The browser is disabled exactly when the policy does not allow it; this runs whether or
        // not the list feature is supported.
        if (EnterpriseSupport.isFeatureSupported(context, EnterpriseSupport.Feature.DISABLE_BROWSER)) {
            devicePolicyManager.setBrowserDisabled(componentName, !policy.isAllowBrowser());
        }
    }

    @Override
    public void unhideAll(Context context) {
    }
}
