package com.welnera.mdm.services;

import static com.welnera.mdm.TestScreens.await;
import static com.welnera.mdm.TestScreens.awaitResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import app.common.PreferenceStore;
import app.config.CommandHandler;

import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.welnera.mdm.lib.PolicyAdminReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.ManagementServer;

/**
 * The managed Google Play account commands: CommandHandler starts PlayServicesService, which adds or
 * removes the work account through DpcSupportClient and reports the result to the server stand-in.
 * Google Play services' work account API is replaced by a shadow that acts on Robolectric's
 * AccountManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesServiceTest.ShadowWorkAccountClient.class,
        instrumentedPackages = "com.google.android.gms.auth.account")
public class PlayServicesServiceTest {

    /** Stand-in for Google Play services' work account API. */
    @Implements(WorkAccountClient.class)
    public static class ShadowWorkAccountClient {
        private static AccountManager accounts() {
            return AccountManager.get(RuntimeEnvironment.getApplication());
        }

        @Implementation
        protected Task<Account> addWorkAccount(String token) {
            Account account = new Account("user-" + token + "@managed.test", "com.google.work");
            shadowOf(accounts()).addAccount(account);
            return Tasks.forResult(account);
        }

        @Implementation
        protected Task<Void> removeWorkAccount(Account account) {
            accounts().removeAccountExplicitly(account);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> setWorkAuthenticatorEnabled(boolean enabled) {
            shadowOf(accounts()).addAuthenticator("com.google.work");
            return Tasks.forResult(null);
        }
    }

    private Application app;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("server").toFile();
        Files.write(new File(data, "token").toPath(), "TOKEN1".getBytes(StandardCharsets.UTF_8));
        server = new ManagementServer(0, data);
        app.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl()).putBoolean("CheckedIn", true).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ComponentName admin = PolicyAdminReceiver.getComponentName(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        install("com.google.android.gms", 250000000);
        // CommandHandler is a singleton; each test has an application of its own.
        Field instance = CommandHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the command as the server sends it and the service it starts. */
    private PlayServicesService runCommand(String uuid, String command, String data) throws Exception {
        CommandHandler.getInstance(app).handleCommand(new JSONObject()
                .put("CommandUUID", uuid).put("Command", command).put("Data", data).toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayServicesService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(PlayServicesService.class, started).create().startCommand(0, 1).get();
    }


    @Test
    public void createManagedStoreAccountAddsWorkAccountAndReportsIt() throws Exception {
        install("com.android.vending", 90000000);

        runCommand("c1", "CreateManagedStoreAccount", "ENTERPRISE1");

        JSONObject result = awaitResult(server, "c1");
        assertNotNull(result);
        assertEquals("CreateManagedStoreAccount", result.getString("Command"));
        Account[] work = AccountManager.get(app).getAccountsByType("com.google.work");
        assertEquals(1, work.length);
        assertEquals("user-TOKEN1@managed.test", work[0].name);
    }

    @Test
    public void removeManagedStoreAccountRemovesWorkAccount() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("old@managed.test", "com.google.work"));

        runCommand("r1", "RemoveManagedStoreAccount", "");

        JSONObject result = awaitResult(server, "r1");
        assertNotNull(result);
        assertEquals("RemoveManagedStoreAccount", result.getString("Command"));
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.google.work").length);
    }

    @Test
    public void createWithoutPlayStoreReportsFailedUpdate() throws Exception {
        runCommand("c2", "CreateManagedStoreAccount", "ENTERPRISE1");

        JSONObject result = awaitResult(server, "c2");
        assertNotNull(result);
        assertEquals("Error", result.getString("Status"));
        assertEquals("Failed to update Play Services", result.getString("ErrorMessage"));
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.google.work").length);
    }

    @Test
    public void failedUpdateBeforeTheFirstCheckInStillFinishesEnrollment() throws Exception {
        app.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putBoolean("CheckedIn", false).commit();

        PlayServicesService service = runCommand("c3", "CreateManagedStoreAccount", "ENTERPRISE1");

        await(() -> PreferenceStore.getEnrollmentStatus(app) == 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
