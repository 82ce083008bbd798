package com.welnera.mdm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.receivers.DirectBootReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A locked boot of a device owner: DirectBootReceiver starts LockTaskListenerService and a server poll
 * alarm; the service shows its notification and, once the user unlocks, cancels that alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTaskListenerServiceTest {
    private Application app;
    private Intent serviceStart;

    @Before
    public void lockedBoot() throws Exception {
        ProcessSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        ComponentName admin = PolicyAdminReceiver.getComponentName(app);
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class)).setDeviceOwner(admin);
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        DirectBootReceiver.enableLockTaskService(app);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        serviceStart = shadowOf(app).getNextStartedService();
    }

    @Test
    public void startedFromLockedBootRunsInTheForeground() {
        LockTaskListenerService service = Robolectric.buildService(LockTaskListenerService.class, serviceStart)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void unlockCancelsTheDirectBootServerPoll() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Robolectric.buildService(LockTaskListenerService.class, serviceStart).create().startCommand(0, 1);

        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
