package com.welnera.mdm.work;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import app.config2.AppManifest;
import app.config2.ManagedAppStore;

import com.welnera.mdm.ProcessSingletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * A finished download of a managed app: DownloadReceiver hands it to InstallationWorker, which
 * finds the app by its download id and opens an installation session for the package file,
 * whose id it keeps with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallationWorkerTest {

    @Test
    public void finishedDownloadCreatesInstallationSession() throws Exception {
        ProcessSingletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://localhost/app.apk"));
        long downloadId = downloads.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "com.example.app.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        ManagedAppStore store = new ManagedAppStore(app);
        AppManifest managed = new AppManifest();
        managed.setId("com.example.app");
        managed.setName("Example");
        managed.setState(1);
        managed.setCreatedTime(downloadId);
        store.insert(managed);

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));

        // The session id that PackageInstaller gave is kept with the app.
        for (int i = 0; i < 500 && store.getByPackageName("com.example.app").getRetryCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotEquals(0, store.getByPackageName("com.example.app").getRetryCount());
    }
}
