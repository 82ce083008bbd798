package com.welnera.mdm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;

import app.config2.AppPackageConfig;
import app.config2.ConfigurationStore;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * A password change that makes the device owner's password sufficient: PolicyAdminReceiver starts
 * ComplianceService under a wake lock, which restarts the configured single app in lock task mode
 * and releases the wake lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplianceServiceTest {

    @Test
    public void compliantPasswordRestartsLockTaskApp() throws Exception {
        ProcessSingletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = PolicyAdminReceiver.getComponentName(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActivePasswordSufficient(true);
        PackageInfo kiosk = new PackageInfo();
        kiosk.packageName = "com.example.kiosk";
        shadowOf(app.getPackageManager()).installPackage(kiosk);
        ComponentName kioskActivity = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(kioskActivity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(kioskActivity, launcher);
        AppPackageConfig singleApp = new AppPackageConfig();
        singleApp.setPackageName("com.example.kiosk");
        new ConfigurationStore(app).saveSingleApp(singleApp);

        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ComplianceService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ComplianceService.class, started).create().startCommand(0, 1);

        Intent launched = null;
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        for (int i = 0; i < 500 && (launched == null || wakeLock.isHeld()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (launched == null) launched = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(launched);
        assertEquals("com.example.kiosk", launched.getComponent().getPackageName());
        assertFalse(wakeLock.isHeld());
    }
}
