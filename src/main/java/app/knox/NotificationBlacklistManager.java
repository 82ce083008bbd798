/*
 * Blocks and unblocks app notifications through the Knox application policy's notification
 * blacklist. Each call reads the current blacklist first, so only packages whose state would
 * change are sent to the policy.
 */
package app.knox;

import kotlin.NotImplementedError;

import app.config.NotificationPolicy;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.ArrayList;
import java.util.List;

public class NotificationBlacklistManager implements NotificationPolicy {
    private final Context context;

    public NotificationBlacklistManager(Context context) {
        this.context = context;
    }

    @Override
    public void denyNotifications(List<String> packagesToBlock) {
        ApplicationPolicy applicationPolicy = EnterpriseDeviceManager.getInstance(this.context).getApplicationPolicy();
        List<String> blacklist = applicationPolicy.getPackagesFromNotificationBlackList();
        List<String> toBlock = new ArrayList<>();
        for (String packageName : packagesToBlock) {
            if (blacklist != null) {
                if (blacklist.contains(packageName)) {
                    continue;
                }
            }
            toBlock.add(packageName);
        }
        if (!toBlock.isEmpty()) {
            applicationPolicy.addPackagesToNotificationBlackList(toBlock);
        }
    }

    @Override
    public void resetNotifications(List<String> packagesToReset) {
        ApplicationPolicy applicationPolicy = EnterpriseDeviceManager.getInstance(this.context).getApplicationPolicy();
        List<String> blacklist = applicationPolicy.getPackagesFromNotificationBlackList();
        // Only packages currently on the blacklist are removed. With a null blacklist nothing is
        // removed and the policy is not called.
        List<String> toReset = new ArrayList<>();
        for (String packageName : packagesToReset) {
            if (blacklist != null) {
                if (blacklist.contains(packageName)) {
                    toReset.add(packageName);
                }
            }
        }
        if (!toReset.isEmpty()) {
            applicationPolicy.removePackagesFromNotificationBlackList(toReset);
        }
    }

    @Override
    public void allowNotifications(List<String> packagesToBlock) {
        throw new NotImplementedError("Not supported");
    }
}
