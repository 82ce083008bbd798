package com.welnera.mdm.ui;

import static com.welnera.mdm.TestScreens.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import app.common.PreferenceStore;

import com.google.android.material.textfield.TextInputLayout;
import com.welnera.mdm.ProcessSingletons;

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
 * Changing the device's account: ChangeAccountActivity's form asks the server stand-in how users
 * sign in, logs the new user in and moves the device to that user.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeAccountActivityTest {
    private Application app;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("server").toFile();
        File setting = new File(data, "setting");
        setting.mkdir();
        write(new File(setting, "EnrollUserAuthentication"), "{\"value\": \"RequireEmail\"}");
        write(new File(setting, "AllowUserChange"), "{\"value\": true}");
        write(new File(data, "login"), "{\"userId\": 7}");
        write(new File(data, "users"), "{\"userId\": 7, \"user\": \"New User\", \"group\": \"Sales\"}");
        server = new ManagementServer(0, data);
        app.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl()).putInt("EnrollmentStatus", 2).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void emailSignInMovesTheDeviceToTheNewUser() throws Exception {
        Activity activity = Robolectric.buildActivity(ChangeAccountActivity.class).setup().get();
        TextInputLayout email = activity.findViewById(R.id.emailInputLayout);
        await(() -> email.getVisibility() == View.VISIBLE);

        email.getEditText().setText("new.user@example.com");
        activity.findViewById(R.id.accountSubmitButton).performClick();

        await(activity::isFinishing);
        assertEquals("new.user@example.com", PreferenceStore.loadRegistrationParameters(app).getUsername());
        assertEquals("New User", PreferenceStore.loadUserInfo(app).getUser());
    }
}
