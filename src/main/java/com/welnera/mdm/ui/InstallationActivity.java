package com.welnera.mdm.ui;

import resources.R;

import app.config2.AppManifest;
import app.config2.ManagedAppStore;

import app.common.AppListPolicy;
import app.common.Base64Images;
import app.common.BundleCache;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.PackageInstallHelper;
import common.SetupStatus;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.welnera.mdm.application.MdmApplication;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

public class InstallationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Decodes the app icon off the main thread and shows it when done; holding the activity weakly
     * lets a finished activity be collected while decoding is still running.
     */
    private static class BitmapLoader implements Runnable {
        private final WeakReference<InstallationActivity> activityRef;
        private final String imageUrl;

        BitmapLoader(InstallationActivity activity, String imageUrl) {
            activityRef = new WeakReference<>(activity);
            this.imageUrl = imageUrl;
        }

        @Override
        public void run() {
            // Runs on the executor thread, and the bitmap is captured by the posted lambda, so
            // only the view work happens on the main thread.
            Bitmap bitmap = Base64Images.decode(imageUrl);
            if (activityRef.get() != null) {
                ((MdmApplication) activityRef.get().getApplication()).mainHandler.post(() -> {
                    // The reference is read again inside the posted task because the activity may
                    // be destroyed between the check above and the moment the main handler runs
                    // this.
                    InstallationActivity activity = activityRef.get();
                    if (activity != null) {
                        // The loading container is swapped for the image view in both outcomes,
                        // and the placeholder drawable is used when decoding yields null.
                        activity.getImageView().setVisibility(View.VISIBLE);
                        activity.getImageContainer().setVisibility(View.GONE);
                        if (bitmap != null) {
                            activity.getImageView().setImageBitmap(bitmap);
                        } else {
                            activity.getImageView().setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.placeholder_icon, null));
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts the install of an APK already saved as <downloads>/<package>.apk and reports back on
     * the main thread through notifyResult.
     */
    private static class InstallTask implements Runnable {
        private final WeakReference<InstallationActivity> activityRef;
        private final String packageName;

        InstallTask(InstallationActivity activity, String packageName) {
            activityRef = new WeakReference<>(activity);
            this.packageName = packageName;
        }

        @Override
        public void run() {
            InstallationActivity activity = activityRef.get();
            if (activity == null) return;

            try {
                // On devices matched by the DeviceInfo check, the package is first added to
                // AppListPolicy's list 3 unless that list reports blocked.
                if (DeviceInfo.isSonyDevice()) {
                    AppListPolicy appListPolicy = new AppListPolicy(activity);
                    if (!appListPolicy.isAppBlockedInList3()) {
                        appListPolicy.addAppToList3(packageName);
                    }
                }

                // No session is opened for this app itself; notifyResult launches the system
                // install screen for it instead.
                if (packageName.equals(activity.getPackageName())) {
                    notifyResult(activity, true);
                } else {
                    File downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (downloadDir != null) {
                        String apkPath = downloadDir.getAbsolutePath() + "/" + packageName + ".apk";
                        // A returned session id of 0 is treated as a failure to start the install.
                        int sessionId = PackageInstallHelper.installPackage(activity, packageName, apkPath, null);
                        if (sessionId != 0) {
                            // The session id is kept both on the activity and in the record's
                            // retryCount so handleInstallResult can tell whether a result still
                            // belongs to this session; state 2 marks the install as under way.
                            activity.setSessionId(sessionId);
                            ManagedAppStore store = new ManagedAppStore(activity);
                            AppManifest app = store.getByPackageName(packageName);
                            if (app != null) {
                                app.setRetryCount(sessionId);
                                app.setState(2);
                                store.update(app);
                            }
                            notifyResult(activity, true);
                        } else {
                            notifyResult(activity, false);
                        }
                    } else {
                        notifyResult(activity, false);
                    }
                }
            } catch (Exception e) {
                // Any exception from the policy, store or installer calls ends as a failure toast
                // and a progress reset.
                notifyResult(activity, false);
            }
        }

        /**
         * On success for any other package nothing happens here: progress stays shown until the
         * install result reaches handleInstallResult.
         */
        private void notifyResult(Context context, boolean success) {
            ((MdmApplication) context.getApplicationContext()).mainHandler.post(() -> {
                InstallationActivity activity = activityRef.get();
                if (activity != null) {
                    if (!success) {
                        Toast.makeText(activity.getApplicationContext(), "Installationen misslyckades", Toast.LENGTH_LONG).show();
                        activity.resetProgress();
                        return;
                    }
                    // Updating this app itself goes through the system installer
                    if (packageName.equals(activity.getPackageName())) {
                        File downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        if (downloadDir != null) {
                            activity.resetProgress();
                            Intent installIntent;
                            if (Build.VERSION.SDK_INT >= 24) {
                                File apkFile = new File(downloadDir, packageName + ".apk");
                                Uri contentUri = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
                                installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                installIntent.setData(contentUri);
                                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                String apkPath = downloadDir.getAbsolutePath() + "/" + packageName + ".apk";
                                installIntent = new Intent(Intent.ACTION_VIEW);
                                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                installIntent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                            }
                            activity.startActivity(installIntent);
                            // The screen closes as soon as the system installer is started; no
                            // install result is awaited for this app.
                            activity.finish();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), "Installationen misslyckades", Toast.LENGTH_LONG).show();
                            activity.resetProgress();
                        }
                    }
                }
            });
        }
    }

    private Button actionButton;
    private int appSource;
    private String appName;
    /**
     * True from the install click until resetProgress; while set, back is ignored and a cached
     * download completion is acted on.
     */
    private boolean busy;
    private View imageContainer;
    private ImageView imageView;
    private LinearProgressIndicator progressBar;
    private String packageUrl;
    private String targetPackage;
    private ExecutorService executor;
    private TextView descriptionView;
    private Button settingsButton;
    /**
     * Id of the last PackageInstaller session started from here, compared with the record's
     * retryCount before its state is changed; kept across recreation.
     */
    private int sessionId;
    private TextView statusText;

    private final String sessionIdKey = "com.welnera.mdm.sessionId";
    /**
     * The cached copy of each action is removed first, so onResume does not handle the same result
     * a second time.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BundleCache.getInstance().remove(action);
            if ("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT".equals(action)) {
                if (intent.getExtras() != null) {
                    onInstallResult(InstallationActivity.this, intent.getExtras());
                }
            } else if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
                // -1 is the fallback when the id is missing, so such intents are ignored.
                long downloadId = intent.getLongExtra("extra_download_id", -1L);
                if (downloadId != -1L) {
                    onDownloadComplete(InstallationActivity.this, downloadId);
                }
            }
        }
    };

    /**
     * When setup is ready, or for source 0 which goes to the market page, the install controls
     * show; otherwise only the not-set-up text and the settings button show.
     */
    private void updateVisibility() {
        if (SetupStatus.isReady(this) || appSource == 0) {
            statusText.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
            return;
        }
        statusText.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
    }

    /**
     * Static entry points used by the receiver; each only forwards to the instance method.
     */
    static void onDownloadComplete(InstallationActivity activity, long downloadId) {
        activity.checkDownload(downloadId);
    }

    static void onInstallResult(InstallationActivity activity, Bundle bundle) {
        activity.handleInstallResult(bundle);
    }

    // Returns the DownloadManager status; 16 (STATUS_FAILED) when the download is unknown
    private int queryDownloadStatus(long id) {
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = manager.query(query);
        // On any exception the cursor is still closed, and a failure while closing is attached as
        // suppressed to the original exception before it is rethrown.
        try {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                cursor.close();
                return status;
            }
            cursor.close();
            return DownloadManager.STATUS_FAILED;
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable th_inner) {
                    th.addSuppressed(th_inner);
                }
            }
            throw th;
        }
    }

    /**
     * Maps a PackageInstaller failure: invalid gives the invalid-APK text, storage the no-space
     * text, aborted the abort text, conflict the signature text, and every other value the
     * verification text.
     */
    private int statusToMessage(int status) {
        if (status != PackageInstaller.STATUS_FAILURE_INVALID) {
            if (status != PackageInstaller.STATUS_FAILURE_STORAGE) {
                if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                    if (status != PackageInstaller.STATUS_FAILURE_CONFLICT) {
                        return R.string.installation_failed_verification;
                    }
                    return R.string.installation_failed_signature;
                }
                return R.string.installation_failed_abort;
            }
            return R.string.installation_failed_no_space;
        }
        return R.string.installation_failed_invalid_apk;
    }

    /**
     * The parameter is a download id: onClick stores the id returned by DownloadManager.enqueue in
     * the record's createdTime, so only the download started for the current target package passes
     * this check and others are ignored silently.
     */
    private void checkDownload(long createdTime) {
        InstallationActivity activity = this;
        ((MdmApplication) getApplication()).executorService.execute(() -> {
            ManagedAppStore store = new ManagedAppStore(activity.getApplicationContext());
            AppManifest app = store.getByPackageName(activity.getTargetPackage());
            if (app != null && app.getCreatedTime() == createdTime) {
                // Only STATUS_SUCCESSFUL leads to an install; pending, running, paused, failed or
                // unknown ids all show the download-failed toast.
                if (DownloadManager.STATUS_SUCCESSFUL == activity.queryDownloadStatus(app.getCreatedTime())) {
                    activity.executor.execute(new InstallTask(activity, activity.targetPackage));
                } else {
                    activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), "Nedladdningen misslyckades", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    // Status -1: user action pending, 0: success, 3: aborted, anything else: failure
    private void handleInstallResult(Bundle resultData) {
        int status = resultData.getInt("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        MdmApplication app = (MdmApplication) getApplication();
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (status != PackageInstaller.STATUS_SUCCESS) {
                // An abort resets the controls and returns the record to state 0, but only while
                // its retryCount still equals this session id, so a result from an older session
                // leaves the record alone.
                if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    resetProgress();
                    InstallationActivity activity = this;
                    app.executorService.execute(() -> {
                        ManagedAppStore store = new ManagedAppStore(activity);
                        AppManifest installApp = store.getByPackageName(activity.targetPackage);
                        if (installApp != null && installApp.getRetryCount() == activity.sessionId) {
                            installApp.setState(0);
                            store.update(installApp);
                        }
                    });
                    return;
                }
                // Other failures keep the screen open with a dialog whose text comes from
                // statusToMessage.
                resetProgress();
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.installation_failed_title)
                        .setMessage(statusToMessage(status))
                        .setPositiveButton(R.string.close, null)
                        .show();
                return;
            }
            // Success reports RESULT_OK to the caller and closes the screen.
            resetProgress();
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Pending user action: the record is set to state 2 if it still belongs to this session,
        // and the confirmation screen carried in EXTRA_INTENT is started.
        InstallationActivity activity = this;
        app.executorService.execute(() -> {
            ManagedAppStore store = new ManagedAppStore(activity);
            AppManifest installApp = store.getByPackageName(activity.targetPackage);
            if (installApp != null && installApp.getRetryCount() == activity.sessionId) {
                installApp.setState(2);
                store.update(installApp);
            }
        });
        Intent intent = (Intent) resultData.getParcelable("android.intent.extra.INTENT");
        if (intent != null) {
            startActivity(intent);
        }
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while an install or download is running, so the screen stays up to
        // receive its result.
        if (!isBusy()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settingsButton) {
            Intent intent = new Intent();
            // From API 26 unknown sources are granted per app, so the screen for this package is
            // opened; older versions only have the global security settings.
            if (Build.VERSION.SDK_INT >= 26) {
                intent.setAction("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                intent.setData(Uri.parse("package:" + getPackageName()));
            } else {
                intent.setAction("android.settings.SECURITY_SETTINGS");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (id == R.id.actionButton) {
            if (appSource == 0) {
                Intent marketIntent = new Intent("android.intent.action.VIEW");
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.setData(Uri.parse("market://details?id=" + targetPackage));
                if (marketIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(marketIntent);
                    finish();
                } else {
                    new MaterialAlertDialogBuilder(this)
                            .setMessage(R.string.open_google_play_failed_message)
                            .setPositiveButton(R.string.close, null)
                            .show();
                }
            } else {
                // Busy is set before any background work so a second click or back press cannot
                // interrupt; only resetProgress clears it.
                progressBar.setVisibility(View.VISIBLE);
                actionButton.setEnabled(false);
                setBusy(true);
                File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (downloadDir != null) {
                    // An APK already saved under the expected name is installed without
                    // downloading it again.
                    if (new File(downloadDir, targetPackage + ".apk").exists()) {
                        executor.execute(new InstallTask(this, targetPackage));
                        return;
                    }
                    InstallationActivity activity = this;
                    executor.execute(() -> {
                        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        if (downloadManager != null) {
                            // The download targets the same <downloads>/<package>.apk path that
                            // InstallTask reads, and its id goes into createdTime with state 1 so
                            // checkDownload can match the completion to this request.
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(activity.packageUrl));
                            request.setTitle(activity.getString(R.string.downloading_file_title, activity.appName));
                            request.setDestinationInExternalFilesDir(activity.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, activity.targetPackage + ".apk");
                            long downloadId = downloadManager.enqueue(request);
                            ManagedAppStore store = new ManagedAppStore(activity);
                            AppManifest app = store.getByPackageName(activity.targetPackage);
                            if (app != null) {
                                app.setState(1);
                                app.setCreatedTime(downloadId);
                                store.update(app);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge is enabled before super.onCreate, and the inset listener then pads the root
        // view by the system bar sizes so content is not drawn under them.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        CommonUtils.setLightStatusBars(this);
        executor = ((MdmApplication) getApplication()).executorService;
        // A result left in the cache from an earlier install is dropped before this screen starts,
        // so onResume cannot act on it.
        BundleCache.getInstance().remove("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT");

        Bundle extras = getIntent().getExtras();
        // Without launch extras there is nothing to show or install, so the screen closes.
        if (extras == null) {
            Log.e("InstallationActivity", "No parameters provided");
            finish();
            return;
        }

        targetPackage = extras.getString("packageName");
        appSource = extras.getInt("AppSource");
        packageUrl = extras.getString("PackageUrl");
        appName = extras.getString("appName");
        String company = extras.getString("company");
        String description = extras.getString("description");
        String imageUrl = extras.getString("imageUrl");
        String version = extras.getString("version");
        boolean isUpdate = extras.getBoolean("UpdatePackage");

        // Spaces in the package URL, and below in the icon URL, are replaced with %20 before use.
        if (packageUrl != null) {
            packageUrl = packageUrl.replace(" ", "%20");
        }

        imageView = findViewById(R.id.logo_image);
        imageContainer = findViewById(R.id.image_view);
        progressBar = findViewById(R.id.progress_view);

        // Without an icon URL the placeholder shows at once; otherwise the loading container shows
        // until BitmapLoader swaps it out.
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.placeholder_icon, null));
        } else {
            imageView.setVisibility(View.GONE);
            imageContainer.setVisibility(View.VISIBLE);
            executor.execute(new BitmapLoader(this, imageUrl.replace(" ", "%20")));
        }

        // The update title is used only for sources other than 0.
        if (isUpdate && appSource != 0) {
            ((TextView) findViewById(R.id.InfoDialogTitle)).setText(R.string.app_update);
        } else {
            ((TextView) findViewById(R.id.InfoDialogTitle)).setText(R.string.app_details);
        }

        ((TextView) findViewById(R.id.InfoDialogAppName)).setText(appName);
        ((TextView) findViewById(R.id.InfoDialogAppCompany)).setText(company);
        ((TextView) findViewById(R.id.InfoDialogAppDescription)).setText(description);
        ((TextView) findViewById(R.id.InfoDialogAppversion)).setText(version);

        statusText = findViewById(R.id.InfoDialogAppNotSetup);
        descriptionView = findViewById(R.id.InfoDialogAppDescription);
        settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(this);
        actionButton = findViewById(R.id.actionButton);

        if (appSource == 0) {
            actionButton.setText(R.string.open_google_play);
        } else {
            if (isUpdate) {
                actionButton.setText(R.string.update);
            } else {
                actionButton.setText(R.string.install);
            }
        }
        actionButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver lives only while the activity is resumed; onResume registers it again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring sessionId keeps the retryCount check in handleInstallResult matching after
        // recreation.
        sessionId = savedInstanceState.getInt(sessionIdKey);
    }

    @Override
    protected void onResume() {
        super.onResume();

        BundleCache cache = BundleCache.getInstance();
        Bundle resultData;
        // At most one cached result is handled per resume, and an install result takes priority
        // over a download completion.
        if (cache.contains("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT")) {
            resultData = cache.consume("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT");
            if (resultData != null) {
                handleInstallResult(resultData);
            }
        } else if (cache.contains("android.intent.action.DOWNLOAD_COMPLETE")) {
            resultData = cache.consume("android.intent.action.DOWNLOAD_COMPLETE");
            if (resultData != null) {
                long downloadId = resultData.getLong("extra_download_id", -1L);
                // A cached download completion is acted on only while this screen is still
                // waiting, that is, busy.
                if (downloadId != -1L && isBusy()) {
                    checkDownload(downloadId);
                }
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT");
        filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        // The receiver is registered after the cache is checked, so from here new results arrive
        // as broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        // Refreshed on every resume so returning from the unknown-sources settings screen updates
        // the controls.
        updateVisibility();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(sessionIdKey, sessionId);
    }

    /**
     * Hides the progress bar, re-enables the action button and clears busy; called on each failure
     * and before success is handled.
     */
    public void resetProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        actionButton.setEnabled(true);
        setBusy(false);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public synchronized String getTargetPackage() {
        return targetPackage;
    }

    public View getImageContainer() {
        return imageContainer;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
