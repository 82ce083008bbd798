package com.welnera.mdm.work;

import static com.welnera.mdm.TestScreens.await;
import static com.welnera.mdm.TestScreens.validateNetwork;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.SynchronousExecutor;

import app.common.PreferenceStore;
import app.common.WorkScheduler;

import com.welnera.mdm.ProcessSingletons;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.server.ManagementServer;

/**
 * The background upkeep of an enrolled device: the periodic SystemMaintenanceWorker that
 * WorkScheduler schedules, and the check-in (CheckinWorker), each against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceWorkersTest {
    private Application app;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("server").toFile();
        Files.write(new File(data, "users").toPath(), "{\"user\": \"Demo User\", \"group\": \"Staff\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "settings").toPath(), "{\"CustomerName\": \"Demo customer\"}".getBytes(StandardCharsets.UTF_8));
        server = new ManagementServer(0, data);
        app.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl()).putString("Code", "DEMO").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        validateNetwork(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void maintenanceRefreshesSettingsAndUserAndRunsServerCommands() throws Exception {
        PreferenceStore.setEnrollmentStatus(app, 2, false);
        PreferenceStore.setCheckedIn(app, true);
        server.queue(new JSONObject().put("CommandUUID", "c1").put("Command", "DeviceName").put("Data", "").toString());
        WorkScheduler.scheduleSystemMaintenance(app);
        List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("systemMaintenance").get();
        assertEquals(1, scheduled.size());

        // The run is an hour away: the worker is run here as WorkManager would run it.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, new SynchronousExecutor(), null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new SystemMaintenanceWorker(app, params).doWork());

        assertEquals("Demo customer", PreferenceStore.loadEnrollmentSettings(app).getCustomerName());
        assertEquals("Demo User", PreferenceStore.loadUserInfo(app).getUser());
        await(() -> !server.getReplies().isEmpty());
        assertEquals("c1", new JSONObject(server.getReplies().get(0)).getString("CommandUUID"));
    }

    @Test
    public void checkinCompletesTheEnrollment() throws Exception {
        PreferenceStore.setEnrollmentStatus(app, 1, false);

        CheckinWorker.enqueueCheckin(app);

        await(() -> PreferenceStore.loadRegistrationParameters(app).isCheckedIn());
        assertEquals(2, PreferenceStore.getEnrollmentStatus(app));
    }
}
