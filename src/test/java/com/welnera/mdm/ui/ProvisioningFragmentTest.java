package com.welnera.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import resources.R;
import stubs.server.ManagementServer;

/**
 * The enrollment step after the e-mail entry: the customer code is looked up at the bootstrap
 * server (the stand-in, through mdm.system.url), then ProvisioningFragment shows the customer and
 * enrolls the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningFragmentTest {
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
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

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Enters the customer code on the e-mail screen and waits for the enrollment step. */
    private PolicyComplianceActvity lookUpCustomer() throws InterruptedException {
        PolicyComplianceActvity activity = Robolectric.buildActivity(PolicyComplianceActvity.class).setup().get();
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
        PolicyComplianceActvity activity = lookUpCustomer();

        assertEquals("Demo customer", ((TextView) activity.findViewById(R.id.provisioningTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.provisioningPasswordLayout).getVisibility());
    }

    @Test
    public void enrollingDeviceAdminGoesOnToLegacySetup() throws Exception {
        PolicyComplianceActvity activity = lookUpCustomer();
        ((TextInputLayout) activity.findViewById(R.id.provisioningUsernameLayout)).getEditText().setText("demo");
        ((TextInputLayout) activity.findViewById(R.id.provisioningPasswordLayout)).getEditText().setText("secret");

        activity.findViewById(R.id.provisioningSubmit).performClick();

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LegacyEmmSetupActivity.class.getName(), next.getComponent().getClassName());
    }
}
