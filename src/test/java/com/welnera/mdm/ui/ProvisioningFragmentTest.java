package com.welnera.mdm.ui;

import static com.welnera.mdm.TestScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.ui.main.StatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import resources.R;
import stubs.server.ManagementServer;

/**
 * The enrollment step after the e-mail entry: the customer code is looked up at the bootstrap
 * server (the stand-in, through mdm.system.url), then ProvisioningFragment shows the customer and
 * enrolls the device; from the launcher, enrollment ends with the device admin set up and the
 * status screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningFragmentTest {
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        File data = Files.createTempDirectory("server").toFile();
        server = new ManagementServer(0, data);
        new File(data, "customers").mkdir();
        write(new File(data, "customers/DEMO"), "{\"Url\": \"" + server.getUrl() + "\"}");
        write(new File(data, "settings"), "{\"CustomerName\": \"Demo customer\", \"EnrollUserAuthentication\": \"WelneRa\","
                + " \"EnrollMessage\": \"Welcome\"}");
        System.setProperty("mdm.system.url", server.getUrl() + "system/");
    }

    @After
    public void tearDown() {
        System.clearProperty("mdm.system.url");
        server.stop();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Enters the customer code on the e-mail screen and waits for the enrollment step. */
    private static <T extends AppCompatActivity> T lookUpCustomer(T activity) throws InterruptedException {
        TextInputLayout email = activity.findViewById(R.id.emailEntryInputLayout);
        email.getEditText().setText("DEMO");
        activity.findViewById(R.id.emailSubmitButton).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(ProvisioningFragment.TAG) != null
                && activity.findViewById(R.id.provisioningSubmit) != null
                && activity.findViewById(R.id.provisioningSubmit).isEnabled());
        return activity;
    }

    @Test
    public void customerLookupLeadsToEnrollmentStep() throws Exception {
        PolicyComplianceActvity activity = lookUpCustomer(Robolectric.buildActivity(PolicyComplianceActvity.class).setup().get());

        assertEquals("Demo customer", ((TextView) activity.findViewById(R.id.provisioningTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.provisioningPasswordLayout).getVisibility());
    }

    @Test
    public void enrollmentFromLauncherEndsOnStatusScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent provisioning = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        ProvisioningActivity activity = lookUpCustomer(Robolectric.buildActivity(ProvisioningActivity.class, provisioning).setup().get());
        ((TextInputLayout) activity.findViewById(R.id.provisioningUsernameLayout)).getEditText().setText("demo");
        ((TextInputLayout) activity.findViewById(R.id.provisioningPasswordLayout)).getEditText().setText("secret");

        activity.findViewById(R.id.provisioningSubmit).performClick();

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LegacyEmmSetupActivity.class.getName(), next.getComponent().getClassName());

        // The user activates the device admin that LegacyEmmSetupActivity asks for and allows notifications.
        LegacyEmmSetupActivity setup = Robolectric.buildActivity(LegacyEmmSetupActivity.class, next).setup().get();
        Intent adminRequest = shadowOf(setup).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.getAction());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(PolicyAdminReceiver.getComponentName(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(setup).receiveResult(adminRequest, Activity.RESULT_OK, null);

        assertTrue(setup.isFinishing());
        shadowOf(activity).receiveResult(next, shadowOf(setup).getResultCode(), null);
        assertTrue(activity.isFinishing());
        Intent status = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
    }
}
