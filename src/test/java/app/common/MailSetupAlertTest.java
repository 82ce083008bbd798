package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.util.Base64;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.ServerCommandTestBase;

import dashboard.DashboardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;

/**
 * A mail profile sent without passwords on a Sony device waits for the user: the dashboard alert
 * opens the account screen with the incoming user name, and asks one password when both servers
 * use the same user.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSetupAlertTest extends ServerCommandTestBase {

    @Test
    public void mailAlertCarriesTheIncomingUserName() throws Exception {
        ProcessSingletons.reset();
        ComponentName admin = PolicyAdminReceiver.getComponentName(context);
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActivePasswordSufficient(true);
        PreferenceStore.setEnrollmentStatus(context, 2, false);
        ShadowBuild.setManufacturer("sony");
        String xml = "<Configuration><MailConfiguration><ConfigUUID>mail-1</ConfigUUID><ConfigVersion>1</ConfigVersion>"
                + "<Name>Ann</Name><MailAddress>ann@welnera.example</MailAddress><IncomingProtocol>IMAP</IncomingProtocol>"
                + "<IncomingHostName>imap.welnera.example</IncomingHostName><IncomingPort>993</IncomingPort>"
                + "<IncomingUsername>ann</IncomingUsername><OutgoingHostName>smtp.welnera.example</OutgoingHostName>"
                + "<OutgoingPort>587</OutgoingPort><OutgoingUsername>ann</OutgoingUsername>"
                + "</MailConfiguration></Configuration>";
        run("InstallProfile", Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

        Bundle extras = null;
        for (DashboardItem item : new SetupReminderCollector(context).getAlerts()) {
            if (item.getType() == 19) extras = item.getExtras();
        }
        assertNotNull(extras);
        assertEquals("ann", extras.getString("com.welnera.mdm.INCOMING_USERNAME"));
        assertTrue(extras.getBoolean("com.welnera.mdm.SAME_PASSWORDS"));
    }
}
