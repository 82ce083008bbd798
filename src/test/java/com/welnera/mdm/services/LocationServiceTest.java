package com.welnera.mdm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import app.config.CommandHandler;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import stubs.server.ManagementServer;

/**
 * The DeviceLocation command: CommandHandler starts LocationService under a wake lock; the service
 * takes a fix from the fused location provider (a fake one here, there are no Play services) and
 * reports it for the command to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationServiceTest.ShadowLocationServices.class,
        instrumentedPackages = "com.google.android.gms.location")
public class LocationServiceTest {

    /** A fused location provider whose current location is one fixed fix. */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            Location fix = new Location("fused");
            fix.setLatitude(59.33);
            fix.setLongitude(18.07);
            fix.setTime(1700000000000L);
            return (FusedLocationProviderClient) Proxy.newProxyInstance(
                    FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class},
                    (proxy, method, args) -> Tasks.forResult(fix));
        }
    }

    private Application app;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ManagementServer(0, Files.createTempDirectory("server").toFile());
        app.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl()).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.createDeviceProtectedStorageContext().getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("lostModeEnabled", true).commit();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(PolicyAdminReceiver.getComponentName(app));
        ProcessSingletons.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deviceLocationCommandReportsTheFix() throws Exception {
        CommandHandler.getInstance(app).handleCommand(new JSONObject()
                .put("CommandUUID", "l1").put("Command", "DeviceLocation").toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        JSONObject report = null;
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        for (int i = 0; i < 500 && (report == null || wakeLock.isHeld()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String reply : server.getReplies()) {
                JSONObject json = new JSONObject(reply);
                if ("l1".equals(json.optString("CommandUUID")) && json.has("QueryResponses")) report = json;
            }
            Thread.sleep(20);
        }
        assertNotNull(report);
        assertEquals("59.33", report.getJSONObject("QueryResponses").getJSONObject("Device").getString("Latitude"));
        assertEquals(18.07, LocationService.getCachedLocation(app).getLongitude(), 0);
        assertFalse(wakeLock.isHeld());
    }
}
