package com.welnera.mdm.work;

import static com.welnera.mdm.TestScreens.await;
import static com.welnera.mdm.TestScreens.validateNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.common.WorkScheduler;

import com.google.firebase.messaging.FirebaseMessaging;
import com.welnera.mdm.ProcessSingletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import stubs.server.ManagementServer;

/**
 * The push token registration (WorkScheduler -> FcmRegistrationWorker) and the
 * Knox password reset token (KnoxPasswordTokenWorker), which waits and retries while Knox refuses it
 * for want of a licence.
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
    public void knoxPasswordTokenIsRetriedWhileKnoxRefuses() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(KnoxPasswordTokenWorker.class);
        WorkManager.getInstance(app).enqueue(request);

        await(() -> workInfo(request).getRunAttemptCount() > 0 && workInfo(request).getState() != WorkInfo.State.RUNNING);
        assertEquals(WorkInfo.State.ENQUEUED, workInfo(request).getState());
        assertFalse(app.getSharedPreferences("SystemState", Context.MODE_PRIVATE).getBoolean("passwordTokenOnServer", false));
    }

    private WorkInfo workInfo(OneTimeWorkRequest request) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
