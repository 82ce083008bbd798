package com.welnera.mdm.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ProvisioningActivity on a device owner: its PolicyCheckTask allows this app lock task mode and
 * locks the screen to provisioning.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningActivityLockTaskTest {

    @Test
    public void deviceOwnerProvisioningIsLockedToTheApp() throws Exception {
        ProcessSingletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = PolicyAdminReceiver.getComponentName(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);

        ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class).setup().get();

        for (int i = 0; i < 500 && !shadowOf(activity).isLockTask(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shadowOf(activity).isLockTask());
        assertTrue(dpm.isLockTaskPermitted(app.getPackageName()));
    }
}
