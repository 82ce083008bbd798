package com.welnera.mdm.work;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.SynchronousExecutor;

import app.config.CommandHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.server.ManagementServer;

/**
 * An enrolled device whose registration URL points at the management-server stand-in on localhost;
 * commands queued there are fetched and run by ServerCommandWorker, as the app runs them.
 */
public abstract class ServerCommandTestBase {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    protected Application context;
    protected ManagementServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ManagementServer(0, data.getRoot());
        context.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl())
                .commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // CommandHandler is a singleton that keeps the first test's application
        Field instance = CommandHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected ListenableWorker.Result runWorker() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, new SynchronousExecutor(), null, null, null, null);
        return new ServerCommandWorker(context, params).doWork();
    }

    /** Whether the app has scheduled the Knox licence check that it runs after a refused Knox call. */
    protected boolean kpeCheckScheduled() {
        try {
            return !WorkManager.getInstance(context).getWorkInfosForUniqueWork("SamsungLicenseRetrieval").get().isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static String command(String uuid, String command, String data) throws Exception {
        return new JSONObject().put("CommandUUID", uuid).put("Command", command).put("Data", data).toString();
    }

    /** Queues one command, runs the worker and returns the reply the server got for it. */
    protected JSONObject run(String command, String data) throws Exception {
        String uuid = UUID.randomUUID().toString();
        server.queue(command(uuid, command, data));
        runWorker();
        List<String> replies = server.getReplies();
        for (String reply : replies) {
            JSONObject json = new JSONObject(reply);
            if (uuid.equals(json.optString("CommandUUID"))) {
                return json;
            }
        }
        throw new AssertionError("no reply for " + command + " in " + replies);
    }
}
