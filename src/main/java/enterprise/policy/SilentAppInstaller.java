/*
 * Installs and uninstalls apps through queued workers, when the
 * INSTALL_UNINSTALL_APP_WITH_CERT_PATH feature is present. installApp copies the APK into
 * app-private storage, adds the package to list 3 when that list is not blocked, and queues the
 * installation worker. uninstallApp does the same with list 5 and the uninstallation worker. The
 * static helpers load a PEM certificate path from a raw resource and record installation state in
 * ManagedAppStore, announcing changes by local broadcast. Results are 2 for unsupported, 1 for a
 * failed install, 4 for a queued install and 3 for a queued uninstall.
 */
package enterprise.policy;

import resources.RawIds;

import app.config.LostModeController;

import app.config2.AppManifest;
import app.config2.ManagedAppStore;

import app.common.AppListPolicy;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.welnera.mdm.work.SonyInstallationWorker;
import com.welnera.mdm.work.SonyUninstallationWorker;
import com.velnenor.enterprise.DevicePolicies;
import com.velnenor.enterprise.support.EnterpriseSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;

import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

public class SilentAppInstaller extends LostModeController {
    private static final String TAG = "a";
    private final ComponentName adminComponent;
    private final Context context;

    public SilentAppInstaller(Context context, ComponentName componentName) {
        this.context = context;
        this.adminComponent = componentName;
    }

    /**
     * Copies source in 16 KB chunks into a private file of this name in the app's files directory,
     * replacing any existing file. Both streams are closed by try-with-resources.
     */
    private void copyFileToInternal(File source, final String destFileName) throws IOException {
        byte[] buffer = new byte[16384];
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream os = this.context.openFileOutput(destFileName, Context.MODE_PRIVATE)) {
            while (true) {
                int bytesRead = fis.read(buffer);
                if (bytesRead < 0) {
                    break;
                }
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
        }
    }

    @Override
    public int installApp(String packageName, String apkPath) {
        if (!EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.INSTALL_UNINSTALL_APP_WITH_CERT_PATH)) {
            Log.w(TAG, "Device does not support silent installation");
            return 2;
        }
        // The destination name comes from the package, so destPath points at the file
        // copyFileToInternal writes; for example, com.example.app gives
        // <filesDir>/com.example.app.apk.
        String destFileName = packageName + ".apk";
        String destPath = this.context.getFilesDir().getAbsolutePath() + File.separator + destFileName;
        File source = new File(apkPath);
        File dest = new File(destPath);
        try {
            copyFileToInternal(source, destFileName);
            // On API 23 and lower, mode 436 is also applied to the copied file.
            if (Build.VERSION.SDK_INT <= 23) {
                setFilePermissions(dest, 436);
            }
            if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST)) {
                DevicePolicies policies = new DevicePolicies(this.context);
                AppListPolicy appListPolicy = new AppListPolicy(this.context, policies);
                // The package goes to list 3 only when isAppBlockedInList3 reports false.
                if (!appListPolicy.isAppBlockedInList3()) {
                    policies.addApplicationsToList(this.adminComponent, new String[]{packageName}, 3);
                }
            }
            // Installation itself happens later in the worker, so 4 means queued, not installed.
            SonyInstallationWorker.enqueueInstallation(this.context, packageName, destPath);
            return 4;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            return 1;
        }
    }

    @Override
    public boolean isActive() {
        return EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.INSTALL_UNINSTALL_APP_WITH_CERT_PATH);
    }

    /**
     * Reads the PEM chain from the raw resource. From API 28 the SpongyCastle factory is
     * instantiated directly; below that, it is looked up through JCA with provider "BC". The
     * stream is closed on return or error.
     */
    public static CertPath loadCertPath(Context context) throws IOException, NoSuchProviderException, CertificateException {
        try (InputStream in = context.getResources().openRawResource(RawIds.certChain)) {
            CertPath certPath;
            if (Build.VERSION.SDK_INT >= 28) {
                certPath = new CertificateFactory().engineGenerateCertPath(in, "PEM");
            } else {
                certPath = java.security.cert.CertificateFactory.getInstance("X.509", "BC").generateCertPath(in, "PEM");
            }
            return certPath;
        }
    }

    /**
     * Does nothing for an unknown package. State 3 also marks the app mandatory before saving, and
     * the local broadcast is sent only after a record has been updated.
     */
    public static void updateInstallStatus(Context context, String packageName, int state) {
        ManagedAppStore store = new ManagedAppStore(context);
        AppManifest app = store.getByPackageName(packageName);
        if (app != null) {
            app.setState(state);
            if (3 == state) {
                app.setMandatory(true);
            }
            store.update(app);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
        }
    }

    @Override
    public int uninstallApp(String packageName) {
        if (!EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.INSTALL_UNINSTALL_APP_WITH_CERT_PATH)) {
            return 2;
        }
        if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST)) {
            DevicePolicies devicePolicyManager = new DevicePolicies(this.context);
            AppListPolicy helper = new AppListPolicy(this.context, devicePolicyManager);
            // Works like installApp but uses list 5; returns 3 once uninstallation is queued.
            if (!helper.isAppBlockedInList5()) {
                devicePolicyManager.addApplicationsToList(this.adminComponent, new String[]{packageName}, 5);
            }
        }
        SonyUninstallationWorker.enqueueUninstallation(this.context, packageName);
        return 3;
    }

    /**
     * Calls android.os.FileUtils.setPermissions by reflection with the path, the mask, and -1 for
     * the other two int arguments. Any failure, including the method not being found, is only
     * logged.
     */
    public void setFilePermissions(File file, int mask) {
        try {
            Class.forName("android.os.FileUtils").getMethod("setPermissions", new Class[]{String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE}).invoke(null, new Object[]{file.getAbsolutePath(), Integer.valueOf(mask), Integer.valueOf(-1), Integer.valueOf(-1)});
        } catch (Exception excep) {
            Log.e(TAG, excep.getMessage() != null ? excep.getMessage() : excep.getClass().getSimpleName());
        }
    }
}
