package com.welnera.mdm.work;

import static com.welnera.mdm.TestScreens.validateNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.common.WorkScheduler;

import com.google.firebase.messaging.FirebaseMessaging;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.ManagementServer;

/**
 * The push token registration (WorkScheduler -> FcmRegistrationWorker) and the
 * Knox password reset token (KnoxPasswordTokenWorker -> UnlockTokenWorker), each taken to the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenWorkersTest {
    private Application app;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        server = new ManagementServer(0, Files.createTempDirectory("server").toFile());
        app.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl()).commit();
        validateNetwork(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void fcmRegistrationStoresAndUploadsToken() throws Exception {
        WorkScheduler.scheduleFcmRegistration(app);

        SharedPreferences gcm = app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        await(() -> gcm.getBoolean("onServer", false));
        assertTrue(gcm.getBoolean("onServer", false));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), gcm.getString("regId", null));
        assertEquals(1, gcm.getInt("tokenType", 0));
    }

    @Test
    public void knoxPasswordTokenIsSetAndUploaded() throws Exception {
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(KnoxPasswordTokenWorker.class));

        SharedPreferences state = app.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
        await(() -> state.getBoolean("passwordTokenOnServer", false));
        assertTrue(state.getBoolean("passwordTokenOnServer", false));
        assertTrue(EnterpriseDeviceManager.getInstance(app).getBasePasswordPolicy()
                .isResetPasswordTokenActive(PolicyAdminReceiver.getComponentName(app)));
    }
}
