package com.welnera.mdm.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.UserManager;

import app.common.PreferenceStore;
import app.config2.AppPackageConfig;
import app.config2.ConfigurationStore;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.services.WorkEnqueuerService;
import com.welnera.mdm.ui.ProvisioningActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What the boot broadcasts start, as the manifest delivers them: BOOT_COMPLETED reaches
 * SystemReceiver, LOCKED_BOOT_COMPLETED reaches DirectBootReceiver, whose alarm reaches
 * DirectBootAlarmReceiver (the lock task service it starts: LockTaskListenerServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiversTest {
    private Application app;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
    }

    private void becomeDeviceOwner() {
        ComponentName admin = PolicyAdminReceiver.getComponentName(app);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
    }

    @Test
    public void bootRestartsTheSingleAppOfAnEnrolledDeviceOwner() throws Exception {
        PreferenceStore.setEnrollmentStatus(app, 2, false);
        becomeDeviceOwner();
        ComponentName kiosk = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(kiosk);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(kiosk, launcher);
        AppPackageConfig single = new AppPackageConfig();
        single.setPackageName("com.example.kiosk");
        new ConfigurationStore(app).saveSingleApp(single);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = null;
        for (int i = 0; i < 250 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(started);
        assertEquals(kiosk, started.getComponent());
        assertArrayEquals(new String[] {"com.example.kiosk"},
                dpm.getLockTaskPackages(PolicyAdminReceiver.getComponentName(app)));
    }

    @Test
    public void bootResumesAnUnfinishedProvisioning() {
        PreferenceStore.setEnrollmentStatus(app, 1, false);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ProvisioningActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockedBootSetsAnAlarmThatQueuesServerCommands() throws Exception {
        becomeDeviceOwner();
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);

        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(3600000L, alarm.interval);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(10000));
        assertEquals(new ComponentName(app, WorkEnqueuerService.class), jobs.getPendingJob(10000).getService());
    }
}
