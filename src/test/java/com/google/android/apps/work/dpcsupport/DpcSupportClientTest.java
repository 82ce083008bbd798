package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The working environment when the Play Store must be downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DpcSupportClientTest {

    private void install(Application app, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void outdatedPlayStoreWithoutDownloadAddressFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, "com.welnera.mdm.lib.PolicyAdminReceiver");
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        install(app, "com.google.android.gms", 250000000);
        // Below the required 80711100, so a device owner downloads a newer one; no address is set.
        install(app, "com.android.vending", 80000000);

        List<PlayStoreInstallError> errors = new ArrayList<>();
        new DpcSupportClient(app, admin).ensureWorkingEnvironment(new PlayStoreInstallCallback() {
            @Override
            public void onReady() {}

            @Override
            public void onFailure(PlayStoreInstallError error) {
                errors.add(error);
            }
        });
        for (int i = 0; i < 500 && errors.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(List.of(PlayStoreInstallError.PLAY_STORE_DOWNLOAD_FAILED), errors);
    }
}
