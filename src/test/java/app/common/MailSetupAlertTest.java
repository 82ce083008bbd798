package app.common;

import static com.welnera.mdm.TestScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.EditText;

import app.config2.MailConfigurationStore;

import com.velnenor.enterprise.Configuration;
import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.ui.NewAccountActivity;
import com.welnera.mdm.work.ServerCommandTestBase;

import dashboard.DashboardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;

import resources.R;

/**
 * A mail profile sent without passwords on a Sony device waits for the user: the dashboard alert
 * opens the account screen with the incoming user name, and asks one password when both servers
 * use the same user; each account's notification opens its own screen, where the password given
 * completes the account and adds it to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSetupAlertTest extends ServerCommandTestBase {

    private void installMail(String uuid, String user) throws Exception {
        String xml = "<Configuration><MailConfiguration><ConfigUUID>" + uuid + "</ConfigUUID><ConfigVersion>1</ConfigVersion>"
                + "<Name>" + user + "</Name><MailAddress>" + user + "@welnera.example</MailAddress><IncomingProtocol>IMAP</IncomingProtocol>"
                + "<IncomingHostName>imap.welnera.example</IncomingHostName><IncomingPort>993</IncomingPort>"
                + "<IncomingUsername>" + user + "</IncomingUsername><OutgoingHostName>smtp.welnera.example</OutgoingHostName>"
                + "<OutgoingPort>587</OutgoingPort><OutgoingUsername>" + user + "</OutgoingUsername>"
                + "</MailConfiguration></Configuration>";
        run("InstallProfile", Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    @Test
    public void mailAccountWithoutPasswordIsCompletedFromItsNotification() throws Exception {
        ProcessSingletons.reset();
        ComponentName admin = PolicyAdminReceiver.getComponentName(context);
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActivePasswordSufficient(true);
        PreferenceStore.setEnrollmentStatus(context, 2, false);
        ShadowBuild.setManufacturer("sony");
        installMail("mail-1", "ann");
        installMail("mail-2", "bob");

        Bundle extras = null;
        for (DashboardItem item : new SetupReminderCollector(context).getAlerts()) {
            if (item.getType() == 19 && "mail-1".equals(item.getExtras().getString("com.welnera.mdm.UUID"))) extras = item.getExtras();
        }
        assertNotNull(extras);
        assertEquals("ann", extras.getString("com.welnera.mdm.INCOMING_USERNAME"));
        assertTrue(extras.getBoolean("com.welnera.mdm.SAME_PASSWORDS"));

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Intent[] bobs = shadowOf(shadowOf(notifications).getNotification("bob@welnera.example", 0).contentIntent).getSavedIntents();
        assertEquals("mail-2", bobs[bobs.length - 1].getStringExtra("com.welnera.mdm.UUID"));
        Intent[] anns = shadowOf(shadowOf(notifications).getNotification("ann@welnera.example", 0).contentIntent).getSavedIntents();

        // The user opens ann's notification, gives the password in the screen's one field and creates the account
        // (the app holds GET_ACCOUNTS, which the screen asks for on Sony devices).
        shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        NewAccountActivity screen = Robolectric.buildActivity(NewAccountActivity.class, anns[anns.length - 1]).setup().get();
        ((EditText) screen.findViewById(R.id.edit_incoming_password)).setText("s3cret");
        screen.findViewById(R.id.button_create).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, new MailConfigurationStore(context).getByUuid("mail-1").getStatus());
        assertTrue(new Configuration(context).removeEmailAccount(admin, "ann@welnera.example"));
    }
}
