package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.services.LostModeService;
import com.welnera.mdm.services.UnenrollmentService;
import com.welnera.mdm.work.ServerCommandTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device commands and unenrollment, each queued at the management-server stand-in and run by
 * ServerCommandWorker on a device where the app is device owner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCommandsTest.ShadowOwnerDevicePolicyManager.class)
public class DeviceCommandsTest extends ServerCommandTestBase {

    /** Robolectric's DevicePolicyManager, with the device owner calls it does not shadow. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowOwnerDevicePolicyManager extends ShadowDevicePolicyManager {
        static boolean rebooted;
        static Integer wipeFlags;

        @Implementation
        protected void reboot(ComponentName admin) {
            rebooted = true;
        }

        @Implementation
        protected void wipeDevice(int flags) {
            wipeFlags = flags;
        }

        @Implementation
        protected void clearDeviceOwnerApp(String packageName) {
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
        }

        /** As on Android, a null password clears the password. */
        @Implementation
        protected boolean resetPasswordWithToken(ComponentName admin, String password, byte[] token, int flags) {
            return super.resetPasswordWithToken(admin, password == null ? "" : password, token, flags);
        }
    }

    private static final byte[] TOKEN = new byte[32];

    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void makeDeviceOwner() throws Exception {
        ProcessSingletons.reset();
        ShadowOwnerDevicePolicyManager.rebooted = false;
        ShadowOwnerDevicePolicyManager.wipeFlags = null;
        dpm = context.getSystemService(DevicePolicyManager.class);
        admin = PolicyAdminReceiver.getComponentName(context);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.setResetPasswordToken(admin, TOKEN);
        shadowOf(dpm).activateResetToken(admin);
    }

    private static String token() {
        return Base64.encodeToString(TOKEN, Base64.NO_WRAP);
    }

    private static void assertAcknowledged(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), "Acknowledged", reply.getString("Status"));
    }

    private boolean isLocked() {
        return context.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    @Test
    public void deviceInformationReportsTheInventory() throws Exception {
        JSONObject reply = run("DeviceInformation", "");

        assertAcknowledged(reply);
        assertEquals("DeviceInformation", reply.getString("Command"));
        assertEquals("Android", reply.getJSONObject("QueryResponses").getJSONObject("Device").getString("OSType"));
    }

    @Test
    public void lockDeviceLocksTheScreen() throws Exception {
        assertAcknowledged(run("LockDevice", ""));
        assertTrue(isLocked());
    }

    @Test
    public void enableLostModeLocksWithThePasscodeAndMessage() throws Exception {
        assertAcknowledged(run("EnableLostMode", "Found me?|555 0100|x|1234|" + token()));

        assertTrue(LostModeSettings.isLostModeEnabled(context));
        assertTrue(isLocked());
        assertEquals("1234", shadowOf(dpm).getLastSetPassword());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
    }

    @Test
    public void disableLostModeRestoresTheSettings() throws Exception {
        run("EnableLostMode", "Found me?|555 0100|x|1234|" + token());
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        run("PlayLostModeSound", "");
        ServiceController<LostModeService> sound = Robolectric.buildService(LostModeService.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1);

        assertAcknowledged(run("DisableLostMode", ""));
        assertEquals(LostModeService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        sound.destroy();
        assertFalse(LostModeSettings.isLostModeEnabled(context));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void clearPasscodeRemovesThePassword() throws Exception {
        assertAcknowledged(run("ClearPasscode", token()));

        assertEquals("", shadowOf(dpm).getLastSetPassword());
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void resetPasscodeSetsTheNewPassword() throws Exception {
        assertAcknowledged(run("ResetPasscode", "4321|" + token()));

        assertEquals("4321", shadowOf(dpm).getLastSetPassword());
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void restartDeviceReboots() throws Exception {
        assertAcknowledged(run("RestartDevice", ""));
        assertTrue(ShadowOwnerDevicePolicyManager.rebooted);
    }

    @Test
    public void eraseDeviceWipesWithTheEsim() throws Exception {
        assertAcknowledged(run("EraseDevice", ""));
        assertEquals(DevicePolicyManager.WIPE_RESET_PROTECTION_DATA | DevicePolicyManager.WIPE_EUICC,
                (int) ShadowOwnerDevicePolicyManager.wipeFlags);
    }

    @Test
    public void removingTheMdmProfileUnenrolls() throws Exception {
        server.queue(command("u1", "RemoveProfile", "com.welnera.mdm"));
        runWorker();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(UnenrollmentService.class.getName(), started.getComponent().getClassName());
        UnenrollmentService service = Robolectric.buildService(UnenrollmentService.class, started)
                .create().startCommand(0, 1).get();

        // the removal runs on the application's executor and ends with stopSelf
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        JSONObject reply = null;
        for (String r : server.getReplies()) {
            if ("u1".equals(new JSONObject(r).optString("CommandUUID"))) reply = new JSONObject(r);
        }
        assertNotNull(reply);
        assertAcknowledged(reply);
        assertEquals("RemoveProfile", reply.getString("Command"));
        assertFalse(dpm.isDeviceOwnerApp(context.getPackageName()));
        assertFalse(context.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).contains("Url"));
    }
}
