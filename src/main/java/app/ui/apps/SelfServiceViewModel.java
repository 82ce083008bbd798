/*
 * Keeps the self-service list for the UI in step with the server, the package manager, pinned
 * launcher shortcuts and the local stores. SyncTask posts the device id to the registration URL
 * and parses the JSON array it gets back. It reconciles app and shortcut states with what is
 * installed or pinned, replaces the stored list and posts it. refreshStatuses re-reads the stored
 * list and overlays current record states. Broadcasts reach InstallResultReceiver; shortcut
 * creation runs as CreateShortcutTask, then PinShortcutTask on the main handler. Download progress
 * comes from a ContentObserver on a private HandlerThread.
 */
package app.ui.apps;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.Base64Images;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.PendingIntents;
import app.config.AppConfig;
import app.config.EmptyOperations;
import app.config.ShortcutBuilders;
import app.config2.AppManifest;
import app.config2.ConfigurationStore;
import app.config2.ManagedAppStore;
import app.config2.MdmDatabaseHelper;
import app.config2.OptionalConfigurationStore;
import app.config2.WebClipConfig;
import app.network.HttpClient;
import app.network.HttpResponse;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.receivers.ShortcutAddedReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor starts the receiver registration and the worker thread, and onCleared releases
 * both, so each instance owns them for its whole lifetime.
 */
public class SelfServiceViewModel extends AndroidViewModel {

    /**
     * The sync path and the refresh path both post to this one list from executor threads, so
     * whichever postValue comes last wins.
     */
    private final MutableLiveData<List<AppConfig>> itemsLiveData = new MutableLiveData<>();

    /**
     * PNG icon bytes keyed by config uuid, kept for the life of the view model so repeated syncs
     * skip decoding and scaling; only SyncTask reads or adds entries.
     */
    private final List<CachedIcon> iconCache = new ArrayList<>();

    /**
     * SyncTask writes through this delegate, while refreshStatuses reads through
     * OptionalConfigurationStore.getInstance instead.
     */
    private final OptionalConfigurationStore store;

    private final ExecutorService executor;

    /**
     * Its looper backs the download observer's Handler, so onChange queries run off the main
     * thread.
     */
    private final HandlerThread worker = new HandlerThread("SelfServiceViewModel");

    /**
     * At most one download is tracked at a time; trackDownload stops the previous observer before
     * it creates a new one.
     */
    private DownloadProgressObserver progressObserver;

    /**
     * Suppresses the lint warning for the receiver launching the activity intent it takes from a
     * broadcast extra.
     */
    @SuppressLint("UnsafeIntentLaunch")
    private final BroadcastReceiver resultReceiver = new InstallResultReceiver(this);

    public SelfServiceViewModel(@NonNull Application application) {
        super(application);

        // Started here so that its looper already exists when trackDownload builds a Handler on
        // it.
        worker.start();

        // The application's shared executor runs the sync; other methods fetch the same executor
        // from the application again.
        executor = ((MdmApplication) getApplication()).executorService;

        store = MdmDatabaseHelper.getInstance(application).getDelegate();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT");
        filter.addAction("com.welnera.mdm.AFW_PACKAGE_UNINSTALLATION_RESULT");
        filter.addAction("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS");
        filter.addAction("com.welnera.mdm.SHORTCUT_READY");

        // The registration is local only, so senders outside this process cannot reach the
        // receiver; onCleared unregisters it.
        LocalBroadcastManager.getInstance(application).registerReceiver(resultReceiver, filter);
    }

    /**
     * Rebuilds the UI list from stored data without any network call. For apps, each stored
     * config's category is overwritten with the matching app record's state; for shortcuts, with
     * the shortcut record's order. Any other type, or a config with no matching record, gets 0.
     */
    void refreshStatuses() {
        ((MdmApplication) getApplication()).executorService.execute(() -> {
            final OptionalConfigurationStore store =
                    OptionalConfigurationStore.getInstance(getApplication());
            final ManagedAppStore appStore = new ManagedAppStore(getApplication());
            final ConfigurationStore configStore =
                    new ConfigurationStore(getApplication());

            // Both record lists are read once before the loop, and each config then searches them
            // linearly.
            final List<AppManifest> appRecords = appStore.getSummaries();
            final List<WebClipConfig> shortcutRecords =
                    configStore.getShortcuts(false);

            final List<AppConfig> configs = store.getAll(true);
            for (AppConfig config : configs) {
                // 3 = app, 2 = shortcut
                switch (config.configType) {
                    case 3: {
                        AppManifest appRecord = findAppRecord(appRecords, config);
                        // set status
                        if (appRecord != null) {
                            config.category = appRecord.getState();
                        } else {
                            config.category = 0;
                        }
                        break;
                    }
                    case 2: {
                        WebClipConfig shortcutRecord =
                                findShortcutRecord(shortcutRecords, config);
                        if (shortcutRecord != null) {
                            config.category = shortcutRecord.getOrder();
                        } else {
                            config.category = 0;
                        }
                        break;
                    }
                    default:
                        config.category = 0;
                }
            }
            // Runs on the executor thread, which is why it uses postValue rather than setValue.
            itemsLiveData.postValue(configs);
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(resultReceiver);

        // The tracked download's cursor must be closed together with the view model, because the
        // observer is registered on that cursor.
        if (progressObserver != null) {
            progressObserver.stop();
        }

        // quitSafely lets onChange messages that are already due finish before the looper stops.
        worker.quitSafely();
    }

    public void startSync() {
        // Each call queues a separate task; two syncs can overlap, and the later post decides what
        // the UI shows.
        executor.execute(new SyncTask());
    }

    /**
     * Every call also queues a refresh, so a newly observing view gets the stored states even
     * before a sync finishes.
     */
    public LiveData<List<AppConfig>> loadItems() {
        refreshStatuses();
        return itemsLiveData;
    }

    /**
     * The record lookup and the shortcut build run on the executor; the pin request itself is then
     * posted to the main thread.
     */
    public void createShortcut(String id) {
        ((MdmApplication) getApplication()).executorService.execute(new CreateShortcutTask(id));
    }

    /**
     * Returns a new LiveData on each call. It posts the downloaded fraction, for example 250 of
     * 1000 bytes gives 0.25.
     */
    public LiveData<Double> trackDownload(long downloadId) {
        MutableLiveData<Double> liveData = new MutableLiveData<>();

        if (progressObserver != null) {
            progressObserver.stop();
        }
        progressObserver =
                new DownloadProgressObserver(new Handler(worker.getLooper()), liveData);
        progressObserver.start(downloadId);

        return liveData;
    }

    /**
     * After this, the LiveData from trackDownload receives no further values.
     */
    public void stopTracking() {
        if (progressObserver != null) {
            progressObserver.stop();
        }
    }

    /**
     * Matches the config uuid against the shortcut id and skips disabled shortcuts, so a pinned
     * but disabled shortcut counts as not pinned; a null uuid returns null.
     */
    private ShortcutInfo findPinnedShortcut(List<ShortcutInfo> pinnedShortcuts,
                                            AppConfig configEntity) {
        ShortcutInfo pinnedShortcut = null;
        if (configEntity.uuid != null) {
            for (ShortcutInfo pinned : pinnedShortcuts) {
                if (configEntity.uuid.equals(pinned.getId()) && pinned.isEnabled()) {
                    pinnedShortcut = pinned;
                    break;
                }
            }
        }
        return pinnedShortcut;
    }

    /**
     * Matches config.identifier against the record id and returns the first match; a null
     * identifier never matches.
     */
    private AppManifest findAppRecord(List<AppManifest> appRecords, AppConfig config) {
        AppManifest appRecord = null;
        for (AppManifest record : appRecords) {
            if ((config.identifier != null && config.identifier.equals(record.getId()))) {
                appRecord = record;
                break;
            }
        }
        return appRecord;
    }

    /**
     * The record's label is compared with the config uuid. CreateShortcutTask uses the same label
     * as the shortcut id, which findPinnedShortcut matches against the uuid, so the three lookups
     * line up.
     */
    private WebClipConfig findShortcutRecord(List<WebClipConfig> managedConfigurations,
                                             AppConfig config) {
        WebClipConfig record = null;
        if (config.uuid != null) {
            for (WebClipConfig managedConfiguration : managedConfigurations) {
                if (config.uuid.equals(managedConfiguration.getLabel())) {
                    record = managedConfiguration;
                    break;
                }
            }
        }
        return record;
    }

    /**
     * Pairs a config uuid with its encoded PNG bytes.
     */
    private static class CachedIcon {

        public final String key;
        public final byte[] bytes;

        CachedIcon(String key, byte[] bytes) {
            this.key = key;
            this.bytes = bytes;
        }
    }

    /**
     * Runs on the executor. A non-200 status does nothing, and any exception, including a body
     * that is not a JSON array, is only logged. The config store is replaced only after every step
     * has succeeded, although app and shortcut record updates made earlier in the run stay
     * written.
     */
    private class SyncTask implements Runnable {


        @Override
        public void run() {
            // Uses the application context so the task holds no activity.
            final Context context = getApplication().getApplicationContext();

            try {
                final String uri = CommonUtils.getRegistrationUrl(context);
                final HttpClient httpClient = new HttpClient(uri);

                final String deviceId = DeviceInfo.getDeviceId(SelfServiceViewModel.this.getApplication());

                // The request body is the device id, and a 200 response must carry a JSON array of
                // configs.
                final HttpResponse response = httpClient.post(deviceId);
                final int statusCode = response.getStatusCode();
                if (statusCode == 200) {
                    final String responseBody = response.getBody();
                    // parse items
                    final JSONArray configArray = new JSONArray(responseBody);

                    final List<AppConfig> items = parseItems(configArray);

                    // Only type 3 entries are kept as apps, and type 2 entries as shortcuts on API
                    // 26 and up; every other entry is dropped before storing.
                    final List<AppConfig> appConfigs = filterByType(items, 3);

                    // update the state of the apps
                    syncApps(context, appConfigs);

                    final List<AppConfig> allConfigs = new ArrayList<>(appConfigs);
                    // update the state of the shortcuts
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final List<AppConfig> shortcutConfigs =
                                filterByType(items, 2);

                        syncShortcuts(context, shortcutConfigs);

                        allConfigs.addAll(shortcutConfigs);
                    }

                    // replace all current entities
                    store.replaceAll(allConfigs);
                    // Posts the list read back from the store rather than allConfigs itself.
                    itemsLiveData.postValue(store.getAll(true));
                }

            } catch (Exception e) {
                // Some exceptions carry no message, so the class name is logged instead.
                final String message = e.getMessage() != null
                        ? e.getMessage()
                        : e.getClass().getSimpleName();
                Log.e("SelfServiceFragment", message);
            }
        }

        /**
         * Linear search; a null key never matches, so a config without a uuid has its icon
         * rendered again on every sync.
         */
        private byte[] cachedIcon(String key) {
            byte[] bytes = null;
            for (CachedIcon cachedIcon : iconCache) {
                if (key != null && key.equals(cachedIcon.key)) {
                    bytes = cachedIcon.bytes;
                    break;
                }
            }
            return bytes;
        }

        /**
         * PNG is lossless, so the quality value of 100 is ignored. Returns null only if closing
         * the stream throws.
         */
        private byte[] toPng(Bitmap bitmap) {
            byte[] bytes = null;
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                bytes = os.toByteArray();
            } catch (IOException e) {
                String errMessage = e.getMessage() != null ? e.getMessage() :
                        e.getClass().getSimpleName();
                Log.e("Bitmap", errMessage);
            }

            return bytes;
        }

        /**
         * Decodes the image string through Base64Images, scales it to the launcher icon size
         * without filtering, and returns PNG bytes. A null URL or an image that fails to decode
         * gives null.
         */
        private byte[] renderIcon(Context context, String imageUrl) {
            byte[] bytes = null;
            if (imageUrl != null) {
                final Bitmap appIcon = Base64Images.decode(imageUrl);
                if (appIcon != null) {
                    final int size = CommonUtils.getLauncherIconSize(context);
                    final Bitmap scaledBmp =
                            Bitmap.createScaledBitmap(appIcon, size, size, false);
                    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                        scaledBmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                        bytes = os.toByteArray();
                    } catch (IOException e) {
                        final String errMessage = e.getMessage() != null
                                ? e.getMessage()
                                : e.getClass().getSimpleName();
                        Log.e("Bitmap", errMessage);
                    }
                }
            }
            return bytes;
        }

        /**
         * For each app config this copies the state and mandatory flag from the stored record and
         * attaches an icon, then checks the installed package list. If the package is installed,
         * the config can be moved to state 3 and is marked managed. If it is missing, states 4, 7
         * and 3 are reset to 0 and the config is marked unmanaged. Every state change is mirrored
         * to the stored record.
         */
        private void syncApps(Context context, List<AppConfig> appConfigs) {
            // Flag 0 asks for basic package info only; nothing beyond packageName is read.
            final List<PackageInfo> packageInfos = context.getPackageManager()
                    .getInstalledPackages(0);
            final ManagedAppStore appStore = new ManagedAppStore(context);

            final List<AppManifest> appRecords = appStore.getSummaries();
            for (AppConfig config : appConfigs) {
                // With no matching record, category and managed keep the values parsing gave them.
                final AppManifest appRecord = findAppRecord(appRecords, config);
                if (appRecord != null) {
                    config.category = appRecord.getState();
                    config.managed = appRecord.isMandatory();
                }

                byte[] icon = cachedIcon(config.uuid);
                if (icon != null) {
                    config.imageData = icon;
                } else {
                    icon = renderIcon(context, config.imageUrl);
                    config.imageData = icon;
                    if (icon != null) {
                        iconCache.add(new CachedIcon(config.uuid, icon));
                    }
                }

                final PackageInfo packageInfo = findPackage(packageInfos,
                        config.identifier);
                if (packageInfo != null) {
                    // For example, an installed package at state 2 becomes 3 only if
                    // isSupportedType returns true, while one at state 0 always becomes 3.
                    if (config.isSupportedType() || config.category == 0) {
                        config.category = 3;
                        if (appRecord != null) {
                            // Re-reads the record using its id as the package name, so the write
                            // starts from the stored copy and not the summary.
                            AppManifest updatedRecord =
                                    appStore.getByPackageName(appRecord.getId());
                            if (updatedRecord != null) {
                                updatedRecord.setMandatory(true);
                                updatedRecord.setState(3);
                                appStore.update(updatedRecord);
                            }
                        }
                    }
                    // managed reflects installation alone and overrides the mandatory flag copied
                    // earlier.
                    config.managed = true;
                } else {
                    // the package is not installed: reset a pending or installed state
                    if (config.category == 4 ||
                            config.category == 7 ||
                            config.category == 3) {
                        // For example, a config at 7 drops to 0 and its record is reset, while one
                        // at 2 keeps 2 and only becomes unmanaged.
                        config.category = 0;
                        if (appRecord != null) {
                            AppManifest updatedRecord =
                                    appStore.getByPackageName(appRecord.getId());
                            if (updatedRecord != null) {
                                updatedRecord.setMandatory(false);
                                updatedRecord.setState(0);
                                appStore.update(updatedRecord);
                            }
                        }
                    }
                    config.managed = false;
                }
            }
        }

        /**
         * Derives each shortcut's category from its stored record's order and from the launcher's
         * pinned list. A pinned shortcut moves its record to 3. A record at 3 that is no longer
         * pinned is deleted and reported as 0. A config with no record is reported as 0.
         */
        private void syncShortcuts(Context context, List<AppConfig> shortcutConfigs) {
            final ConfigurationStore configStore = new ConfigurationStore(context);

            final ShortcutManager mgr =
                    (ShortcutManager) context.getSystemService(
                            Context.SHORTCUT_SERVICE);
            final List<WebClipConfig> shortcutConfigEntities =
                    configStore.getShortcuts(true);
            // Read once for all configs; the result holds this app's pinned shortcuts, matched by
            // id.
            final List<ShortcutInfo> pinnedShortcuts = mgr.getPinnedShortcuts();
            for (AppConfig shortcutConfig : shortcutConfigs) {
                final WebClipConfig shortcutConfigEntity =
                        findShortcutRecord(shortcutConfigEntities, shortcutConfig);

                final ShortcutInfo pinnedShortcut =
                        findPinnedShortcut(pinnedShortcuts, shortcutConfig);

                byte[] icon = cachedIcon(shortcutConfig.uuid);
                if (icon != null) {
                    shortcutConfig.imageData = icon;
                } else if (shortcutConfig.imageBase64 != null) {
                    // Shortcut icons arrive as base64 bytes rather than through renderIcon; they
                    // are decoded and scaled by CommonUtils and then encoded as PNG. A config with
                    // neither a cached icon nor base64 data gets no icon here.
                    byte[] bytes = Base64.decode(shortcutConfig.imageBase64, Base64.DEFAULT);
                    // decode and scale
                    Bitmap scaledBmp = CommonUtils.decodeScaledBitmap(bytes,
                            CommonUtils.getLauncherIconSize(context));

                    icon = toPng(scaledBmp);
                    shortcutConfig.imageData = icon;
                    if (icon != null) {
                        iconCache.add(new CachedIcon(shortcutConfig.uuid, icon));
                    }
                }

                if (shortcutConfigEntity != null) {
                    shortcutConfig.category = shortcutConfigEntity.getOrder();
                    if (pinnedShortcut != null) {
                        // The store is written only when the order actually changes, so a sync
                        // where nothing changed makes no update.
                        if (3 != shortcutConfigEntity.getOrder()) {
                            shortcutConfig.category = 3;
                            shortcutConfigEntity.setOrder(3);
                            configStore.updateShortcut(shortcutConfigEntity);
                        }
                    } else if (3 ==
                            shortcutConfigEntity.getOrder()) {
                        shortcutConfig.category = 0;
                        // Deleted by timestamp; on the next sync this config has no record and is
                        // reported as 0.
                        configStore.deleteShortcut(shortcutConfigEntity.getTimestamp());
                    }
                } else {
                    shortcutConfig.category = 0;
                }
            }
        }

        /**
         * A malformed element throws JSONException, which aborts the whole sync instead of
         * skipping that one item.
         */
        private List<AppConfig> parseItems(JSONArray configArray)
                throws JSONException {
            List<AppConfig> items = new ArrayList<>();
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject configObject = configArray.getJSONObject(i);
                AppConfig config = AppConfig.fromJson(configObject);
                items.add(config);
            }
            return items;
        }

        private PackageInfo findPackage(List<PackageInfo> packageInfos,
                                        String packageName) {
            PackageInfo packageInfo = null;
            if (packageName != null) {
                for (PackageInfo info : packageInfos) {
                    if (packageName.equals(info.packageName)) {
                        packageInfo = info;
                        break;
                    }
                }
            }
            return packageInfo;
        }

        /**
         * Keeps the input order of the matching configs.
         */
        private List<AppConfig> filterByType(List<AppConfig> configs,
                                             int type) {
            List<AppConfig> filtered = new ArrayList<>();
            for (AppConfig config : configs) {
                if (type == config.configType) {
                    filtered.add(config);
                }
            }
            return filtered;
        }
    }

    /**
     * CreateShortcutTask posts this to the main handler. It asks the launcher to pin the shortcut,
     * with ShortcutAddedReceiver as the callback, and then refreshes the list.
     */
    private class PinShortcutTask implements Runnable {

        private final ShortcutInfo shortcut;

        /**
         * The task's own class name serves as the log tag.
         */
        private final String tag = getClass().getSimpleName();

        PinShortcutTask(ShortcutInfo shortcut) {
            this.shortcut = shortcut;
        }

        @Override
        public void run() {
            try {
                final Context context = getApplication();
                final ShortcutManager mgr =
                        context.getSystemService(ShortcutManager.class);

                final Intent callback =
                        new Intent(context, ShortcutAddedReceiver.class);
                callback.setAction("com.welnera.mdm.SHORTCUT_ADDED");
                callback.putExtra("com.welnera.mdm.shortcutId", shortcut.getId());
                // The request code is derived from the shortcut id, so each shortcut gets its own
                // PendingIntent and FLAG_UPDATE_CURRENT only refreshes a request for the same id.
                PendingIntent pending = PendingIntents.createBroadcast(
                        context,
                        shortcut.getId().hashCode(),
                        callback,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // The IntentSender fires only once the shortcut is actually pinned, while
                // refreshStatuses below runs straight away.
                mgr.requestPinShortcut(shortcut, pending.getIntentSender());

                refreshStatuses();

            } catch (Exception e) {
                final String errorMessage = e.getMessage() != null
                        ? e.getMessage()
                        : e.getClass().getSimpleName();
                Log.e(tag, errorMessage);
            }
        }
    }

    /**
     * Loads the shortcut record by uuid and builds a ShortcutInfo from it. Its id is the record's
     * label, its short label the name, its intent ACTION_VIEW on the URL, and its icon the base64
     * image scaled to launcher size. If the record is missing it does nothing, and any failure is
     * logged.
     */
    private class CreateShortcutTask implements Runnable {

        private final String shortcutUuid;

        CreateShortcutTask(String shortcutUuid) {
            this.shortcutUuid = shortcutUuid;
        }

        @Override
        public void run() {
            final Context context = getApplication();
            final ConfigurationStore configurationStore =
                    new ConfigurationStore(context);

            final WebClipConfig shortcut =
                    configurationStore.getShortcutByUuid(shortcutUuid);
            if (shortcut != null) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(shortcut.getUrl2()));

                    final Bitmap icon = CommonUtils.decodeScaledBitmap(Base64.decode(
                            shortcut.getIcon(), Base64.DEFAULT),
                            CommonUtils.getLauncherIconSize(context));

                    EmptyOperations.noOp();

                    final ShortcutInfo.Builder builder = ShortcutBuilders
                            .createShortcutBuilder(context, shortcut.getLabel());

                    builder.setShortLabel(shortcut.getName());
                    builder.setIntent(intent);
                    builder.setIcon(Icon.createWithBitmap(icon));

                    // mainHandler comes from the application object, so the context has to be an
                    // MdmApplication.
                    final MdmApplication appContext =
                            (MdmApplication) context.getApplicationContext();

                    // the pin request is made on the main thread
                    appContext.mainHandler.post(new PinShortcutTask(builder.build()));
                } catch (Exception e) {
                    final String message = e.getMessage() != null
                            ? e.getMessage()
                            : e.getClass().getSimpleName();
                    Log.e(getClass().getSimpleName(), message);
                }
            }
        }
    }

    /**
     * Its onChange runs on the worker thread's Handler. start registers it on a DownloadManager
     * query cursor, and each change re-queries the one tracked id and posts the progress fraction.
     */
    private class DownloadProgressObserver extends ContentObserver {

        private final MutableLiveData<Double> liveData;

        private DownloadManager downloadManager;
        private Cursor cursor;
        private long downloadId;

        public DownloadProgressObserver(Handler handler,
                                        MutableLiveData<Double> liveData) {
            super(handler);
            this.liveData = liveData;
        }

        public void start(long downloadId) {
            this.downloadId = downloadId;

            downloadManager = (DownloadManager) getApplication()
                    .getSystemService(Context.DOWNLOAD_SERVICE);

            final DownloadManager.Query query = new DownloadManager.Query();

            cursor = downloadManager.query(query);
            // The registration belongs to this cursor, so the cursor stays open until stop closes
            // it.
            cursor.registerContentObserver(this);
        }

        public void stop() {
            if (cursor != null) {
                cursor.unregisterContentObserver(this);
                cursor.close();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            if (downloadManager != null) {
                final DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                try (Cursor cursor = downloadManager.query(query)) {
                    // An id that no longer exists gives an empty cursor, and nothing is posted.
                    if (cursor.moveToFirst()) {
                        final long downloaded = cursor.getLong(
                                cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        final long total = cursor.getLong(
                                cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // DownloadManager reports a total of -1 until the size is known, so
                        // nothing is posted before then; 3 MB of 12 MB posts 0.25.
                        if (total > 0 && downloaded >= 0) {
                            final double progress = (double) downloaded / (double) total;
                            liveData.postValue(progress);
                        }
                    }
                }
            }
        }
    }
}
