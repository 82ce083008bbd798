package com.welnera.mdm.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import app.common.PreferenceStore;
import app.config2.AppManifest;
import app.config2.ManagedAppStore;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.services.LostModeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The broadcasts that reach only receivers registered at run time (MdmApplication): USER_PRESENT
 * reaches UserPresentReceiver, and the package broadcasts reach SystemReceiver, which hands them to
 * AdminWorker as MANAGE_APP_INSTALLATION / MANAGE_APP_UNINSTALLATION.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageBroadcastsTest {
    private Application app;
    private ManagedAppStore store;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        store = new ManagedAppStore(app);
        PreferenceStore.setEnrollmentStatus(app, 2, false);
    }

    private void track(String packageName, int state) {
        AppManifest managed = new AppManifest();
        managed.setId(packageName);
        managed.setName(packageName);
        managed.setState(state);
        store.insert(managed);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void userPresentStopsLostModeSound() {
        app.createDeviceProtectedStorageContext().getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("lostModeSoundEnabled", true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(LostModeService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void addedPackageMarksManagedAppInstalled() throws Exception {
        track("com.example.app", 2);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        shadowOf(app.getPackageManager()).installPackage(info);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));

        await(() -> store.getByPackageName("com.example.app").getState() == 3);
        assertEquals(3, store.getByPackageName("com.example.app").getState());
    }

    @Test
    public void removedPackageDropsManagedApp() throws Exception {
        track("com.example.gone", 3);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));

        await(() -> store.getByPackageName("com.example.gone") == null);
        assertNull(store.getByPackageName("com.example.gone"));
    }
}
