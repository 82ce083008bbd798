package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.util.Base64;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.ServerCommandTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * A passcode profile that locks a non-compliant device owner down schedules a lockdown check, and
 * removing the profile cancels it; the companion helper's connection gives up after its time-out.
 */
@RunWith(RobolectricTestRunner.class)
public class LockdownAndHelperTest extends ServerCommandTestBase {

    @Before
    public void deviceOwnerWithoutPassword() throws Exception {
        ProcessSingletons.reset();
        ComponentName admin = PolicyAdminReceiver.getComponentName(context);
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActivePasswordSufficient(false);
    }

    @Test
    public void removingThePasscodeProfileCancelsTheLockdownCheck() throws Exception {
        String xml = "<Configuration><PasscodeConfiguration><ConfigUUID>pc-1</ConfigUUID><ConfigVersion>1</ConfigVersion>"
                + "<PasscodeContent>4</PasscodeContent><LockWhenNotCompliant>true</LockWhenNotCompliant>"
                + "</PasscodeConfiguration></Configuration>";
        run("InstallProfile", Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        server.queue(new JSONObject(command("remove-1", "RemoveProfile", "com.welnera.passcode"))
                .put("ReferenceID", "pc-1").toString());
        runWorker();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void helperThatNeverConnectsTimesOut() {
        try {
            new HelperServiceProxy(context).bindAndWait();
            fail("no time-out");
        } catch (Exception e) {
            assertEquals("The connection to \"Acme Companion\" timed out.", e.getMessage());
        }
    }
}
