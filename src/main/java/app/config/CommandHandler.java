/*
 * Carries out commands that the device-management server sends to this device, and reports each
 * result back to the registration server. handleCommand parses the JSON message and routes on its
 * Command field to one private handler. Some handlers answer the server themselves. For the second
 * group of commands, handleCommand posts a success status once the handler returns without
 * throwing. Handlers signal failure by throwing: handleCommand turns a ComplianceException into a
 * not-found report and any other exception into an error report. App installs record their
 * progress as state and install-status numbers in ManagedAppStore, which
 * getManagedApplicationState later reads back. A non-empty reply body from the server is saved in
 * CommandStore as the next command to run.
 */
package app.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.receivers.AlarmReceiver;
import com.welnera.mdm.services.LocationService;
import com.welnera.mdm.services.LostModeService;
import com.welnera.mdm.services.PlayServicesService;
import com.welnera.mdm.services.UnenrollmentService;
import com.welnera.mdm.ui.SetPasswordActivity;
import com.google.android.apps.work.dpcsupport.RestrictionsProxyInstaller;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.Base64Images;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.EnrollmentConfig;
import app.common.EnterpriseInstallErrors;
import app.common.KnoxHelper;
import app.common.LegacyGcmHelper;
import app.common.NetworkUtils;
import app.common.NotificationHelper;
import app.common.NotificationSync;
import app.common.PendingIntents;
import app.common.PermissionHelper;
import app.common.PhoneNumberStore;
import app.common.PolicyUtils;
import app.common.PreferenceStore;
import app.common.TimeUtils;
import app.common.WakeLockManager;
import app.common.XmlUtils;
import app.config2.AppListStore;
import app.config2.AppPackageConfig;
import app.config2.AppSettingsStore;
import app.config2.ApnProfile;
import app.config2.CertificateConfiguration;
import app.config2.CertificateInfo2;
import app.config2.CommandStore;
import app.config2.ConfigInfo;
import app.config2.ConfigurationStore;
import app.config2.ConfigurationUpdate;
import app.config2.ConfigurationUpdateStore;
import app.config2.ExchangeAccount2;
import app.config2.MailConfiguration;
import app.config2.AppManifest;
import app.config2.ManagedAppStore;
import app.config2.MdmDatabaseHelper;
import app.config2.PasscodePolicy;
import app.config2.PermissionProfile;
import app.config2.RestrictionsConfig;
import app.config2.SettingsProfile;
import app.config2.VpnConfiguration;
import app.config2.WebClipConfig;
import app.config2.WebFilterConfiguration;
import app.config2.WifiConfiguration2;
import app.config2.WifiConfigurationDao;
import device.info.IntHolder;
import device.info.PayloadDecoder;
import app.errors.ComplianceException;
import app.network.HttpClient;
import app.network.HttpResponse;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.status.ManagedAppStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Only one instance exists, built lazily by getInstance. Because handleCommand is synchronized on
 * it, commands run one at a time, and handlers may share stores and device state without locking
 * of their own.
 */
public class CommandHandler {

  /**
   * Declared volatile so the unlocked first check in getInstance sees a fully built object when
   * another thread created it.
   */
  private static volatile CommandHandler instance = null;
  /**
   * Monitor used only by getInstance while creating the instance.
   */
  private static final Object lock = new Object();

  private final Context context;

  /**
   * Keeps the application context rather than the caller's context. The singleton outlives any
   * activity or service that first asks for it, so holding their context would pin them in memory.
   */
  private CommandHandler(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Installs or upgrades the helper package silently through LostModeController, then reports
   * success. It only proceeds on a device that isCompatible accepts. The download and install
   * happen only when the package is missing or older than the manifest. For example, manifest
   * version 12 against installed version 12 skips straight to the success response.
   */
  private void installHelperPackage(String commandUuid, String command, AppManifest app)
    throws Exception {
    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
    if (!isCompatible(dpm)) throw new Exception("This device is not compatible with MDM Helper");
    IntHolder version = getPackageVersion(app.getId());
    // A null version means the package is not installed, so the download always runs in that case.
    if (version == null || app.getVersionCode() > version.value) {
      File downloadFolder = context.getExternalCacheDir();
      if (downloadFolder == null) throw new Exception("File system error");
      String filename = app.getId() + ".apk";
      // The APK is written into the external cache directory as "<package id>.apk". installApp
      // then reads it from that same path.
      boolean downloaded = Base64Images.download(app.getPackageUrl(),
          downloadFolder.getAbsolutePath(), filename);
      if (!downloaded) throw new Exception("Failed to download package file");
      ComponentName admin = PolicyAdminReceiver.getComponentName(context);
      int result = LostModeController.create(context, admin)
          .installApp(app.getId(), downloadFolder.getAbsolutePath() + File.separator + filename);
      // Maps the installer result onto the stored record. 0 gives state 3 and marks the app
      // mandatory. 4 gives state 2, which getManagedApplicationState reports as Installing. Any
      // other result gives state 5, which that method reports as Failed.
      switch (result) {
        case 0:
          app.setState(3);
          app.setMandatory(true);
          break;
        case 4:
          app.setState(2);
          break;
        default:
          app.setState(5);
          break;
      }
      // Install status 1 marks the download-based install path. getManagedApplicationState uses it
      // to decide whether to check for an active download once its short timeout has passed.
      app.setInstallStatus(1);
      ManagedAppStore managedAppStore = new ManagedAppStore(context);
      AppManifest existingApp = managedAppStore.getByPackageName(app.getId());
      // When updating an existing record, the original installed time is carried over so the
      // upsert does not reset it.
      if (existingApp != null) {
        app.setInstalledTime(existingApp.getInstalledTime());
        managedAppStore.update(app);
      } else {
        managedAppStore.insert(app);
      }
      // The status SMS goes out only after an install that returned 0, since only that case sets
      // mandatory.
      if (app.isMandatory()) {
        HelperServiceProxy.sendStatusSms(context);
      }
    }
    // Reached on both paths, so the server also gets a success status when the installed helper
    // was already current.
    String registrationId = DeviceInfo.getDeviceId(context);
    sendResponse(registrationId, commandUuid, command, true);
  }

  /**
   * Installs one configuration profile from Base64-encoded XML in the command data. The device
   * admin must be active, otherwise the command fails before anything is parsed.
   */
  private void installProfile(String commandUuid, String data) throws Exception {
    // The decoded bytes become a String with the platform default charset before XML parsing.
    String xml = new String(Base64.decode(data, Base64.DEFAULT));
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName admin = PolicyAdminReceiver.getComponentName(context);
    if (dpm == null || !dpm.isAdminActive(admin)) {
      throw new Exception("Administration is not activated.");
    }
    // applyConfiguration returns 0 when the profile is fully applied, and then a success status is
    // sent. A return of 2 sends only an acknowledgement. Any other value sends nothing from here.
    int result = applyConfiguration(commandUuid, xml);
    if (result == 0) {
      sendResponse(DeviceInfo.getDeviceId(context), commandUuid, "InstallProfile", true);
    } else if (result == 2) {
      sendAcknowledgement(DeviceInfo.getDeviceId(context), commandUuid);
    }
  }

  /**
   * Reports whether the app's DownloadManager job is still under way. The created-time field holds
   * the download id stored by installApplication. A null app, an inactive app or an id of 0
   * returns false without querying.
   */
  private boolean isDownloadInProgress(DownloadManager manager, AppManifest app) {
    boolean result = false;
    if (app != null && app.isActive() && app.getCreatedTime() != 0) {
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(app.getCreatedTime());
      // Try-with-resources closes the cursor. If the download row no longer exists, moveToFirst
      // fails and the result stays false.
      try (Cursor cursor = manager.query(query)) {
        if (cursor.moveToFirst()) {
          try {
            int columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int downloadStatus = cursor.getInt(columnIndex);
            if (downloadStatus == DownloadManager.STATUS_PAUSED
              || downloadStatus == DownloadManager.STATUS_PENDING
              || downloadStatus == DownloadManager.STATUS_RUNNING) {
              result = true;
            } else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL
              && app.getRetryCount() != 0) {
              // A finished download still counts while its install session is active
              PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
              PackageInstaller.SessionInfo session = packageInstaller.getSessionInfo(app.getRetryCount());
              if (session != null && session.isActive()) result = true;
            }
          } catch (Exception ex) {
            Log.e("CommandHandler",
              ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
          }
        }
      }
    }
    return result;
  }

  /**
   * A package can have a PackageInfo but not be installed for the current user. Only the
   * FLAG_INSTALLED bit in its ApplicationInfo counts as installed here.
   */
  private boolean isInstalledForUser(String packageName) {
    PackageInfo info = CommonUtils.getPackageInfoOrNull(context, packageName, true);
    if (info != null && info.applicationInfo != null) {
      // Masking with the flag and comparing to it is true only when that single bit is set,
      // whatever other flags the package has.
      return (info.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == ApplicationInfo.FLAG_INSTALLED;
    }
    return false;
  }

  /**
   * Moves the device to a new server once, guarded by the HasMigratedToV3 preference. The key
   * fetches server info, which PayloadDecoder turns into the new server URL. The device then
   * enrolls there, saves the new settings, fetches server settings, and confirms to the old
   * server. Every failure is caught and posted as an error, so no exception reaches handleCommand.
   */
  private void migrate(String commandUuid, String key) {
    String url = CommonUtils.getRegistrationUrl(context);
    HttpClient httpClient = new HttpClient(url);
    // The server-info client reads its base URL from a system property, with a fixed fallback.
    // httpClient stays on the current registration URL and is used for every status and error post
    // in this method.
    HttpClient client = new HttpClient(System.getProperty("mdm.system.url", "https://server.example/system/"));
    String registrationId = DeviceInfo.getDeviceId(context);
    try {
      SharedPreferences preferences = context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
      boolean hasMigrated = preferences.getBoolean("HasMigratedToV3", false);
      // On a repeated Migrate command after success, the else branch only posts a status, so the
      // server still gets an answer.
      if (!hasMigrated) {
        HttpResponse response = client.fetchServerInfo(key);
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
          PayloadDecoder decoder = new PayloadDecoder(response.getBody());
          String serverUrl = decoder.decode();
          HttpClient serverClient = new HttpClient(serverUrl);
          device.info.EnrollmentConfig params = PreferenceStore.loadRegistrationParameters(context);
          JSONObject deviceInfo = CommonUtils.collectDeviceInfo(context, true);
          // Enrolls on the new server with the stored registration parameters and freshly
          // collected device information. A non-200 reply aborts with its status code and reason
          // phrase as the message.
          response = serverClient.enroll(key, params.getUsername(),
            params.getUsername(), deviceInfo);
          if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            String message = response.getStatusCode() + " " + response.getReasonPhrase();
            throw new Exception(message);
          }
          // The migration key is stored as the customer id before the enrollment settings and the
          // new server URL are saved.
          params.setCustomerId(key);
          PreferenceStore.saveRegistrationParameters(context, params);
          EnrollmentConfig ec = EnrollmentConfig.fromJson(response.getBody());
          PreferenceStore.saveEnrollmentSettings(context, ec, false);
          PreferenceStore.setServerUrl(context, serverUrl);
          // Settings are fetched from the new server by registration id. A non-200 reply is thrown
          // before the migration flag is written, so a later Migrate command retries the whole
          // sequence.
          response = serverClient.fetchServerSettings(registrationId);
          if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            String message = response.getStatusCode() + " " + response.getReasonPhrase();
            throw new Exception(message);
          }
          // Status is posted with ok false, and postComplete follows on the old server.
          httpClient.postStatus(registrationId, commandUuid, "Migrate", false);
          httpClient.postComplete(registrationId);
          // commit writes synchronously, so the flag is on disk before the method returns. The
          // flag is set only after every earlier step has succeeded.
          preferences.edit().putBoolean("HasMigratedToV3", true).commit();
        } else {
          String message = response.getStatusCode() + " " + response.getReasonPhrase();
          throw new Exception(message);
        }
      } else {
        httpClient.postStatus(registrationId, commandUuid, "Migrate", false);
      }
    } catch (Exception ex) {
      // The error text starts with "Migration failed" and a newline, followed by the exception
      // message. That message may be the literal "null" when the exception has none.
      String message = "Migration failed\nError message: " + ex.getMessage();
      httpClient.postError(registrationId, commandUuid, message, false);
      Log.e("CommandHandler", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
    }
  }

  private void playLostModeSound() {
    LostModeService.startLostMode(context);
  }

  /**
   * Sends the status before rebooting, because nothing after rebootDevice can be relied on to run.
   * ok is false, so sendResponse ignores any reply body instead of storing it as a next command.
   */
  private void restartDevice(String commandUuid, String command) throws Exception {
    if (!PolicyUtils.canRebootDevice(context)) {
      throw new Exception("This device does not support device reboot.");
    }
    String registrationId = DeviceInfo.getDeviceId(context);
    sendResponse(registrationId, commandUuid, command, false);
    PolicyUtils.rebootDevice(context);
  }

  /**
   * Removes a managed app and its record. Password compliance is required first. When
   * LostModeController is not active, removal falls back to the system uninstall screen or to
   * record cleanup. When it is active, the uninstall is silent and the installer result decides
   * what happens to the record.
   */
  private void removeApplication(String packageId) throws Exception {
    if (!PolicyUtils.isPasswordCompliant(context)) throw new ComplianceException();
    ComponentName adminName = new ComponentName(context, PolicyAdminReceiver.class);
    LostModeController installer = LostModeController.create(context, adminName);
    ManagedAppStore managedAppStore = new ManagedAppStore(context);
    AppManifest app = managedAppStore.getByPackageName(packageId);
    // An untracked package returns quietly, and handleCommand then reports success.
    if (app == null) return;
    if (!installer.isActive()) {
      boolean isInstalled = CommonUtils.isPackageInstalled(context, packageId);
      if (isInstalled) {
        if (app.isEnabled()) {
          // ACTION_DELETE with a "package:" URI opens the platform uninstall prompt for the user.
          // FLAG_ACTIVITY_NEW_TASK is required because the context is not an activity.
          Intent intent = new Intent(Intent.ACTION_DELETE);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setData(Uri.parse("package:" + packageId));
          context.startActivity(intent);
          LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
          localBroadcaster.sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
        } else {
          // A disabled record is moved to the undeployed list instead of prompting the user, and
          // NotificationSync is started.
          recordUndeployedApp(app);
          NotificationSync.getInstance(context).setRunning(true);
        }
      } else {
        managedAppStore.deleteByPackageName(app.getId());
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
        localBroadcaster.sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
      }
      return;
    }
    boolean isInstalled = CommonUtils.isPackageInstalled(context, packageId);
    if (isInstalled) {
      // State 4 is saved before uninstallApp runs, so readers of the store see the removal in
      // progress while it happens.
      app.setState(4);
      managedAppStore.update(app);
      int result = installer.uninstallApp(packageId);
      // Installer results: 2 records the app as undeployed, 0 deletes the record, 3 saves state 4
      // again, and 1 throws. Any other value leaves the record at state 4.
      switch (result) {
        case 2:
          recordUndeployedApp(app);
          break;
        case 0:
          managedAppStore.deleteByPackageName(app.getId());
          break;
        case 3:
          app.setState(4);
          managedAppStore.update(app);
          break;
        case 1:
          throw new Exception("Failed to remove package \"" + packageId + "\"");
      }
    } else {
      managedAppStore.deleteByPackageName(app.getId());
    }
    // Local broadcast so in-app listeners refresh their package list after the record changes.
    LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
    localBroadcaster.sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
  }

  /**
   * Deletes the stored app settings whose uuid matches the command's ReferenceID. An empty id or
   * no match does nothing. The row is removed by its timestamp value, which serves as the key for
   * deleteById.
   */
  private void removeConfigurationAcknowledged(String configUuid) {
    if (!TextUtils.isEmpty(configUuid)) {
      AppSettingsStore store = new AppSettingsStore(context);
      SettingsProfile config = store.getByUuid(configUuid);
      if (config != null) store.deleteById(config.getTimestamp());
    }
  }

  /**
   * Starts removal of the managed store account. Device owner mode is required. The command data
   * must name the enterprise stored in the enrollment settings.
   */
  private void removeManagedStoreAccount(String commandUuid, String data) throws Exception {
    if (!DevicePolicyUtils.isDeviceOwner(context)) {
      throw new Exception("Device owner mode is required");
    }
    EnrollmentConfig ec = PreferenceStore.loadEnrollmentSettings(context);
    // A null stored policy accepts any data. A non-null policy must equal the data exactly,
    // otherwise the command fails and names the stored enterprise.
    if (ec.getEnrollPolicy() != null && !ec.getEnrollPolicy().equals(data)) {
      throw new Exception("This device belongs to enterprise: " + ec.getEnrollPolicy());
    }
    // PlayServicesService does the removal outside this call, so only an acknowledgement is sent
    // here rather than a success status.
    PlayServicesService.startAccountRemoval(context, commandUuid);
    String registrationId = DeviceInfo.getDeviceId(context);
    sendAcknowledgement(registrationId, commandUuid);
  }

  /**
   * Removes one profile. handleCommand passes the command's Data field as profileType and its
   * ReferenceID as profileUuid. The single exact type checked first starts unenrollment and sends
   * no response from here.
   */
  private void removeProfile(String commandUuid, String profileType, String profileUuid)
    throws Exception {
    if ("com.welnera.mdm".equals(profileType)) {
      UnenrollmentService.startUnenrollmentForCommand(context, commandUuid);
      return;
    }
    if (TextUtils.isEmpty(profileUuid)) {
      throw new Exception("Malformed command");
    }
    // applyProfile returns 1 for every branch except Wi-Fi, which passes through the result of
    // removeWifiProfile. Only 1 earns a success status; any other value earns an acknowledgement.
    int result = applyProfile(commandUuid, profileType, profileUuid);
    if (result == 1) {
      String registrationId = DeviceInfo.getDeviceId(context);
      sendResponse(registrationId, commandUuid, "RemoveProfile", true);
    } else {
      String registrationId = DeviceInfo.getDeviceId(context);
      sendAcknowledgement(registrationId, commandUuid);
    }
  }

  /**
   * Sets a new lock-screen password and prompts the user through a notification. From Android Q,
   * device owner mode is required.
   */
  @SuppressLint("MissingPermission")
  private void resetPasscode(String data) throws Exception {
    int api = Build.VERSION.SDK_INT;
    if (api >= Build.VERSION_CODES.Q && !DevicePolicyUtils.isDeviceOwner(context)) {
      throw new Exception("'Device Owner Mode' is required to reset the lock screen password");
    }
    // The data is "password|token", where the token is Base64. For example "1234|<base64>" gives
    // password "1234" and the decoded token bytes. Data without a pipe gives a null token.
    String[] params = data.split("\\|");
    String password = params[0];
    String unlockPwd = params.length > 1 ? params[1] : null;
    byte[] unlockToken = unlockPwd != null
      ? Base64.decode(unlockPwd, Base64.DEFAULT)
      : null;
    DevicePolicyHelper manager = DevicePolicyHelper.create(context);
    try {
      boolean result = manager.resetPassword(password, unlockToken);
      if (result) {
        PermissionHelper.requestNotificationPermission(context);
        NotificationHelper.createChannels(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "policyCompliance");
        builder.setSmallIcon(DrawableIds.notificationIcon);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setContentTitle(context.getString(StringIds.resetPasscodeTitle));
        builder.setContentText(context.getString(StringIds.resetPasscodeText));
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        // Tapping the notification opens the platform set-new-password screen. cancelAll followed
        // by notify with tag "alerts" and id 1 leaves this as the only alert shown.
        builder.setContentIntent(PendingIntents.createActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        managerCompat.cancelAll();
        managerCompat.notify("alerts", 1, builder.build());
      } else {
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        // Passing null asks for the aggregate quality across all admins. describePasscodeType
        // turns it into text for the message, or returns null, and then an exception without a
        // message is thrown.
        int quality = dpm.getPasswordQuality(null);
        String description = CommonUtils.describePasscodeType(quality);
        if (description != null) {
          throw new Exception("The passcode policy on the device requires at least " + description);
        } else {
          throw new Exception();
        }
      }
    } catch (Exception ex) {
      String message = "Failed to reset passcode. ";
      if (unlockToken == null && manager.isResetTokenSupported()) {
        message += "An unlock token is required";
      } else if (ex.getMessage() != null) {
        message += ex.getMessage();
      }
      throw new Exception(message);
    }
  }

  /**
   * Posts an error text for the command. A non-empty 200 reply is saved as the next command.
   * Network exceptions are not caught here and propagate to the caller.
   */
  private void reportFailure(String registrationId, String commandUuid, String text) {
    String url = CommonUtils.getRegistrationUrl(context);
    HttpClient httpClient = new HttpClient(url);
    HttpResponse response = httpClient.postError(registrationId, commandUuid, text, true);
    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
      String responseData = response.getBody();
      if (!TextUtils.isEmpty(responseData)) {
        CommandStore commandStore = new CommandStore(context);
        commandStore.saveCommand(responseData);
      }
    }
  }

  /**
   * Reports the install state of one managed app. Failed states go through postFailedStatus with
   * their message and package name. Every other state goes through postManagedStatus with its
   * status word.
   */
  private void reportManagedApplicationStatus(String commandUuid, String packageName)
    throws ComplianceException {
    if (!PolicyUtils.isPasswordCompliant(context)) {
      throw new ComplianceException();
    }
    ManagedAppStatus status = getManagedApplicationState(packageName);
    String url = CommonUtils.getRegistrationUrl(context);
    HttpClient client = new HttpClient(url);
    HttpResponse response;
    if ("Failed".equals(status.getStatus())) {
      String registrationId = DeviceInfo.getDeviceId(context);
      response = client.postFailedStatus(registrationId, commandUuid, status.getMessage(),
          packageName, true);
    } else {
      String registrationId = DeviceInfo.getDeviceId(context);
      response = client.postManagedStatus(registrationId, commandUuid, status.getStatus(),
          packageName);
    }
    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
      String responseData = response.getBody();
      if (!TextUtils.isEmpty(responseData)) {
        CommandStore commandStore = new CommandStore(context);
        commandStore.saveCommand(responseData);
      }
    }
  }

  /**
   * Posts a not-found result for the command. handleCommand uses this for ComplianceException, and
   * installApplicationWithManifestUrl uses it when the password is not compliant.
   */
  private void reportNotFound(String registrationId, String commandUuid) {
    String url = CommonUtils.getRegistrationUrl(context);
    HttpClient httpClient = new HttpClient(url);
    HttpResponse response = httpClient.postNotFound(registrationId, commandUuid);
    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
      String responseData = response.getBody();
      if (!TextUtils.isEmpty(responseData)) {
        CommandStore commandStore = new CommandStore(context);
        commandStore.saveCommand(responseData);
      }
    }
  }

  /**
   * Acknowledges the command without declaring success. An empty command uuid sends nothing.
   * Exceptions are only logged, so callers continue after a failed post.
   */
  private void sendAcknowledgement(String registrationId, String commandUuid) {
    if (!TextUtils.isEmpty(commandUuid)) {
      try {
        String url = CommonUtils.getRegistrationUrl(context);
        HttpClient httpClient = new HttpClient(url);
        HttpResponse response = httpClient.postAcknowledgement(registrationId,
            commandUuid);
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
          String responseData = response.getBody();
          if (!TextUtils.isEmpty(responseData)) {
            CommandStore commandStore = new CommandStore(context);
            commandStore.saveCommand(responseData);
          }
        }
      } catch (Exception ex) {
        String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
        Log.e("CommandHandler", message);
      }
    }
  }

  /**
   * Sets the home or lock-screen wallpaper from an image in the command data. If the device owner
   * has set DISALLOW_SET_WALLPAPER, the restriction is lifted just for the set call and restored
   * afterwards.
   */
  private void setWallpaper(String data) throws Exception {
    String base64Image;
    int screenType;
    if (data.contains("|")) {
      // Format: base64ImageData|screenType
      String[] params = data.split("\\|");
      // With a pipe, the data must split into exactly two parts. For example "<base64>|1" gives
      // the image and screen type 1. A third part is rejected, and a non-numeric type throws
      // NumberFormatException.
      if (params.length == 2) {
        base64Image = params[0];
        screenType = Integer.parseInt(params[1]);
      } else {
        throw new Exception("Illegal arguments");
      }
    } else {
      // Base64-encoded JSON format
      JSONObject template = new JSONObject(new String(Base64.decode(data,
          Base64.DEFAULT)));
      // getString and getInt throw JSONException when imageData or targetScreen is missing, and
      // handleCommand reports that as a failure.
      base64Image = template.getString("imageData");
      screenType = template.getInt("targetScreen");
    }
    Bitmap bitmap;
    try {
      byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
      bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    } catch (OutOfMemoryError ex) {
      throw new Exception("Not enough memory to process the image");
    }
    WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
    UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    ComponentName admin = PolicyAdminReceiver.getComponentName(context);
    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
    boolean restrictionChanged = false;
    // The restriction is only toggled on Android N and later, in device owner mode, and only when
    // it is currently set. Otherwise the set calls run as they are.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
      && DevicePolicyUtils.isDeviceOwner(context, dpm)
      && userManager.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER)) {
      restrictionChanged = true;
    }
    // Screen type 2 uses the single-argument setBitmap, and 1 targets the lock screen only. Any
    // other value changes nothing, and handleCommand still reports success.
    switch (screenType) {
      case 2:
        if (restrictionChanged) {
          dpm.clearUserRestriction(admin, UserManager.DISALLOW_SET_WALLPAPER);
        }
        try {
          wallpaperManager.setBitmap(bitmap);
        } finally {
          if (restrictionChanged) {
            dpm.addUserRestriction(admin, UserManager.DISALLOW_SET_WALLPAPER);
          }
        }
        break;
      case 1:
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          if (restrictionChanged) {
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_SET_WALLPAPER);
          }
          try {
            result = wallpaperManager.setBitmap(bitmap, null, true,
              WallpaperManager.FLAG_LOCK);
          } finally {
            if (restrictionChanged) {
              dpm.addUserRestriction(admin, UserManager.DISALLOW_SET_WALLPAPER);
            }
          }
          // setBitmap with FLAG_LOCK returns the new wallpaper id, and 0 signals failure.
          if (result == 0) {
            throw new Exception("Failed to set Lock Screeen wallpaper");
          }
        } else {
          // Before Android N, the lock-screen wallpaper can only be set through the Knox
          // lock-screen overlay.
          if (!DeviceInfo.isKnoxSupported()) {
            throw new Exception("Changing Lock Screen wallpaper is not supported on this device.");
          }
          File downloadPath = context.getExternalCacheDir();
          if (downloadPath != null) {
            String pathname = downloadPath.getAbsolutePath();
            File downloadFolder = new File(pathname);
            File wallpaperFile = new File(downloadFolder, "lockscreen.png");
            try (FileOutputStream fos = new FileOutputStream(wallpaperFile)) {
              // Writes the bitmap as a PNG file in the cache directory, because the overlay call
              // takes a file path rather than a bitmap.
              bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            try {
              EnterpriseDeviceManager manager = EnterpriseDeviceManager.getInstance(context);
              result = manager.getLockscreenOverlay().setWallpaper(pathname + File.separator +
                  "lockscreen.png");
            } catch (SecurityException ex) {
              KnoxHelper.scheduleImmediateKpeCheck(context);
              throw ex;
            }
            // The overlay call signals success with 0. Any other result fails the command.
            if (result != 0) {
              throw new Exception("Failed to set Lock Screen wallpaper");
            }
          } else {
            throw new Exception("Failed to set Lock Screen wallpaper. Could not save the file locally.");
          }
        }
        break;
    }
  }

  /**
   * Updates this agent's own package. The success status is sent before any install step, so the
   * server is answered even if installing the new build ends this process. Only a manifest with a
   * higher version code than the running build does anything further.
   */
  private void updateSelf(String commandUuid, String command, AppManifest app)
    throws FileNotFoundException {
    String registrationId = DeviceInfo.getDeviceId(context);
    sendResponse(registrationId, commandUuid, command, true);
    if (app.getVersionCode() > CommonUtils.getAppVersionCode(context)) {
      DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      String packageName = app.getId();
      app.setInstallStatus(1);
      ManagedAppStore managedAppStore = new ManagedAppStore(context);
      AppManifest existingApp = managedAppStore.getByPackageName(packageName);
      // Silent install needs device or profile owner, or an enterprise device. The record is saved
      // at state 1 before downloading, so status queries see the update as in progress.
      if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)
        || DeviceInfo.isEnterpriseDevice()) {
        File downloadFolder = context.getExternalCacheDir();
        String filename = packageName + ".apk";
        app.setState(1);
        if (existingApp != null) {
          app.setInstalledTime(existingApp.getInstalledTime());
          managedAppStore.update(app);
        } else {
          managedAppStore.insert(app);
        }
        boolean downloaded = false;
        // The stored record is read again so the later state changes apply to what the store
        // holds.
        existingApp = managedAppStore.getByPackageName(packageName);
        if (downloadFolder != null) {
          downloaded = Base64Images.download(app.getPackageUrl(),
              downloadFolder.getAbsolutePath(), filename);
        }
        // If the download succeeded but the installer is not active, the record stays at state 1.
        if (downloaded) {
          ComponentName admin = PolicyAdminReceiver.getComponentName(context);
          LostModeController installer = LostModeController.create(context, admin);
          if (installer.isActive()) {
            int result = installer.installApp(packageName, downloadFolder.getAbsolutePath() +
                File.separator + filename);
            if (existingApp != null) {
              switch (result) {
                case 4:
                  existingApp.setState(2);
                  break;
                case 0:
                  existingApp.setState(3);
                  existingApp.setMandatory(true);
                  break;
                default:
                  existingApp.setState(5);
                  break;
              }
              managedAppStore.update(existingApp);
            }
          }
        } else if (existingApp != null) {
          existingApp.setState(5);
          managedAppStore.update(existingApp);
        }
      } else {
        // Without owner rights, the record is only stored and NotificationSync is started.
        if (existingApp != null) {
          existingApp.copyFrom(app);
          managedAppStore.update(existingApp);
        } else {
          managedAppStore.insert(app);
        }
        NotificationSync notificationSync = NotificationSync.getInstance(context);
        notificationSync.setRunning(true);
      }
    }
  }

  /**
   * Handles semicolon-separated fields whose first field is "MDM". The fourth field is stored as a
   * phone number under the SIM serial, with a plus sign added when missing. For example
   * "MDM;x;y;4915550" stores "+4915550". Any other first field changes nothing, yet success is
   * reported.
   */
  private void updateData(String args) {
    String[] params = args.split(";");
    if (params.length > 0 && params[0].equals("MDM")) {
      String shortNumber = params[3];
      if (!shortNumber.startsWith("+")) shortNumber = "+" + shortNumber;
      DeviceInfo.PhoneInfo phoneInfo = new DeviceInfo(context).getPhoneInfo();
      PhoneNumberStore.savePhoneNumber(context, phoneInfo.serialNumber, shortNumber);
    }
  }

  /**
   * Posts the command's status. Only when ok is true is a non-empty 200 reply saved as the next
   * command. An empty uuid sends nothing, and exceptions are only logged.
   */
  private void sendResponse(String registrationId, String commandUuid, String command, boolean ok) {
    if (!TextUtils.isEmpty(commandUuid)) {
      try {
        String url = CommonUtils.getRegistrationUrl(context);
        HttpClient httpClient = new HttpClient(url);
        HttpResponse response = httpClient.postStatus(registrationId, commandUuid, command, ok);
        if (ok && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
          String responseData = response.getBody();
          if (!TextUtils.isEmpty(responseData)) {
            CommandStore commandStore = new CommandStore(context);
            commandStore.saveCommand(responseData);
          }
        }
      } catch (Exception ex) {
        String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
        Log.e("CommandHandler", message);
      }
    }
  }

  /**
   * Collects device information and posts it for the command. Before that, it registers for push
   * messages when no token is stored and asks the helper package for a status SMS. It starts
   * NotificationSync when location settings and permission allow. The inventory time is recorded
   * at the moment of collection.
   */
  private void sendDeviceInformation(String commandUuid) {
    String deviceToken = LegacyGcmHelper.getRegistrationId(context);
    if (TextUtils.isEmpty(deviceToken)) {
      LegacyGcmHelper.registerDevice(context);
    }
    if (CommonUtils.isPackageInstalled(context, "com.welnera.mdm.helper")) {
      try {
        // The helper call is isolated in its own try block, so its failure cannot stop the
        // inventory post below.
        HelperServiceProxy.sendStatusSms(context);
      } catch (Exception ex) {
        String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
        Log.e("CommandHandler", message);
      }
    }
    if (DevicePolicyUtils.checkLocationSettings(context)
      && DevicePolicyUtils.hasLocationPermission(context)) {
      NotificationSync notificationSync = NotificationSync.getInstance(context);
      notificationSync.setRunning(true);
    }
    JSONObject deviceInfo = CommonUtils.collectDeviceInfo(context, true);
    PreferenceStore.setInventoryTime(context, Calendar.getInstance().getTimeInMillis());
    String url = CommonUtils.getRegistrationUrl(context);
    HttpClient httpClient = new HttpClient(url);
    HttpResponse response = httpClient.postDeviceInfo(commandUuid,
        DeviceInfo.getDeviceId(context), deviceInfo);
    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
      String responseData = response.getBody();
      if (!TextUtils.isEmpty(responseData)) {
        CommandStore commandStore = new CommandStore(context);
        commandStore.saveCommand(responseData);
      }
    }
  }

  /**
   * Installs managed app configuration from Base64-encoded XML. When the device lacks
   * managed-configuration support, the restrictions proxy is enabled first. Only documents whose
   * first DocumentVersion element reads "4" are applied; any other version is ignored, and
   * handleCommand still reports success.
   */
  private void installManagedConfiguration(String data) throws IOException,
    ParserConfigurationException, SAXException {
    if (!DevicePolicyUtils.hasManagedConfigurations(context)) {
      ComponentName admin = PolicyAdminReceiver.getComponentName(context);
      RestrictionsProxyInstaller installer = new RestrictionsProxyInstaller(context, admin);
      installer.enable();
    }
    String xml = new String(Base64.decode(data, Base64.DEFAULT));
    Document document = XmlUtils.parseDocument(xml);
    Element parent = document.getDocumentElement();
    NodeList values = parent.getElementsByTagName("DocumentVersion");
    if (values.getLength() > 0 && "4".equals(values.item(0).getTextContent())) {
      AppSettingsStore store = new AppSettingsStore(context);
      Node node = getFirstElementChild(parent);
      if (node != null && !TextUtils.isEmpty(node.getNodeName())) {
        SettingsProfile profile = SettingsProfile.fromXml(node);
        profile.setEnabled(true);
        // Upsert keyed by package name. An existing row keeps its timestamp key, and the profile
        // is always stored as enabled.
        SettingsProfile existingProfile = store.getByPackageName(profile.getPackageName());
        if (existingProfile != null) {
          profile.setTimestamp(existingProfile.getTimestamp());
          store.update(profile);
        } else store.insert2(profile);
      }
    }
  }

  /**
   * Accepts device or profile owners outright. Otherwise it requires Knox at API level 19 or
   * higher on an Android release below S. Any other device is rejected.
   */
  private boolean isCompatible(DevicePolicyManager dpm) {
    if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) return true;
    if (DeviceInfo.isKnoxSupported()) {
      return KnoxHelper.isApiAtLeast(19) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }
    return false;
  }

  /**
   * Clears the lock-screen password, then re-applies the stored passcode policy so the user is
   * asked for a new one. From Android Q, device owner mode is required. Any failure restores the
   * policy and is rethrown with a common prefix.
   */
  @SuppressLint("MissingPermission")
  private void clearPasscode(String data) throws Exception {
    ComponentName admin = PolicyAdminReceiver.getComponentName(context);
    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
    int api = Build.VERSION.SDK_INT;
    if (api >= Build.VERSION_CODES.Q && !DevicePolicyUtils.isDeviceOwner(context, dpm)) {
      throw new Exception("'Device Owner Mode' is required to clear the lock screen password");
    }
    // The cleared flag is set before any change and set back to false on every failure path.
    PreferenceStore.setPasswordCleared(context, true);
    // Quality is lowered to unspecified first, so the empty password passed below meets the
    // policy.
    dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    byte[] unlockToken = null;
    try {
      boolean result;
      DevicePolicyHelper manager = DevicePolicyHelper.create(context);
      if (manager.isResetTokenSupported()) {
        // When reset tokens are supported, the command data must carry the Base64 token.
        if (TextUtils.isEmpty(data)) throw new Exception("An unlock token is required");
        unlockToken = Base64.decode(data, Base64.DEFAULT);
      }
      result = manager.resetPassword(null, unlockToken);
      ConfigurationStore store = new ConfigurationStore(context);
      PasscodePolicy passcodePolicy = store.getPasscode();
      if (passcodePolicy != null) {
        // toPasscodeFlags gives 0 or less when the stored content maps to no quality, and then no
        // policy is re-applied.
        int passwordQuality = ConfigurationManager.toPasscodeFlags(
          passcodePolicy.getPasscodeContent());
        if (passwordQuality > 0) {
          dpm.setPasswordQuality(admin, passwordQuality);
          dpm.setMaximumFailedPasswordsForWipe(admin, passcodePolicy.getAllowedFailedAttempts());
          // The lock period is stored in minutes and converted to milliseconds. For example, 5
          // becomes 5 × 60 × 1000 = 300000.
          dpm.setMaximumTimeToLock(admin, passcodePolicy.getLockScreenPeriod() * 60L * 1000L);
          dpm.setPasswordMinimumLength(admin, passcodePolicy.getPasscodeLength());
          // The forced-change period is stored in days. For example, 30 becomes 30 × 86400000 =
          // 2592000000 ms.
          dpm.setPasswordExpirationTimeout(admin, passcodePolicy.getForceChangePeriod() * AlarmManager.INTERVAL_DAY);
          dpm.setPasswordHistoryLength(admin, passcodePolicy.getUniquePasscodeCount());
        }
      }
      if (result) {
        // On Knox, only notify when the password change could not be enforced
        boolean notify = true;
        if (DeviceInfo.isKnoxSupported()
          && dpm.getPasswordQuality(admin) > DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
          EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
          notify = !edm.getPasswordPolicy().enforcePwdChange();
        }
        if (notify) {
          PermissionHelper.requestNotificationPermission(context);
          NotificationHelper.createChannels(context);
          NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "policyCompliance");
          builder.setSmallIcon(DrawableIds.notificationIcon);
          builder.setDefaults(NotificationCompat.DEFAULT_ALL);
          builder.setTicker(context.getString(StringIds.clearPasscodeTitle));
          builder.setContentTitle(context.getString(StringIds.clearPasscodeTitle));
          builder.setContentText(context.getString(StringIds.clearPasscodeText));
          Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
          builder.setContentIntent(PendingIntents.createActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
          NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
          notificationManager.cancelAll();
          notificationManager.notify("alerts", 1, builder.build());
          // For a device owner whose policy still demands a password, the set-password screen is
          // also launched and the profile lockdown is applied. A lockdown check is scheduled after
          // that.
          if (DevicePolicyUtils.isDeviceOwner(context, dpm) &&
            dpm.getPasswordQuality(admin) > DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
            Intent launchIntent = new Intent(context.getApplicationContext(),
                SetPasswordActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(launchIntent);
            DevicePolicyUtils.applyProfileLockdown(context.getApplicationContext(), false);
            AlarmReceiver.scheduleLockdownCheck(context);
          }
        }
      } else {
        // The exception thrown in this branch is caught just below, so the flag reset and the
        // policy re-apply happen again there.
        PreferenceStore.setPasswordCleared(context, false);
        int quality = dpm.getPasswordQuality(null);
        String description = CommonUtils.describePasscodeType(quality);
        if (description != null) {
          throw new Exception("The passcode policy on the device requires at least " + description);
        } else {
          throw new Exception();
        }
      }
    } catch (Exception ex) {
      PreferenceStore.setPasswordCleared(context, false);
      // A SecurityException on a Knox device schedules an immediate KPE check before the failure
      // is rethrown.
      if (ex instanceof SecurityException && DeviceInfo.isKnoxSupported()) {
        KnoxHelper.scheduleImmediateKpeCheck(context);
      }
      ConfigurationStore store = new ConfigurationStore(context);
      PasscodePolicy passcodePolicy = store.getPasscode();
      if (passcodePolicy != null) {
        int passwordQuality = ConfigurationManager.toPasscodeFlags(passcodePolicy.getPasscodeContent());
        if (passwordQuality > 0) {
          dpm.setPasswordQuality(admin, passwordQuality);
          dpm.setMaximumFailedPasswordsForWipe(admin, passcodePolicy.getAllowedFailedAttempts());
          dpm.setMaximumTimeToLock(admin, passcodePolicy.getLockScreenPeriod() * 60L * 1000L);
          dpm.setPasswordMinimumLength(admin, passcodePolicy.getPasscodeLength());
          dpm.setPasswordExpirationTimeout(admin, passcodePolicy.getForceChangePeriod() * AlarmManager.INTERVAL_DAY);
          dpm.setPasswordHistoryLength(admin, passcodePolicy.getUniquePasscodeCount());
        }
      }
      String message = "Failed to reset passcode. ";
      if (ex.getMessage() != null) {
        message += ex.getMessage();
      }
      throw new Exception(message);
    }
  }

  /**
   * Prepares a managed store account. Device owner mode is required. The enterprise name given in
   * the data is stored in the enrollment settings, and then PlayServicesService starts the account
   * creation. Only an acknowledgement is sent, because the account is created outside this call.
   */
  private void createManagedStoreAccount(String commandUuid, String enacityName) throws Exception {
    if (!DevicePolicyUtils.isDeviceOwner(context)) {
      throw new Exception("The device has to be in device owner mode for a Managed Store Account");
    }
    if (enacityName == null) return;
    if (DeviceInfo.isKnoxSupported()) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        // On Knox devices, the com.android.vending package is re-enabled when disabled. A
        // SecurityException there only schedules a KPE check and does not stop the command.
        if (!appPolicy.getApplicationStateEnabled("com.android.vending")) {
          appPolicy.enableAndroidMarket();
        }
      } catch (SecurityException securityException) {
        KnoxHelper.scheduleImmediateKpeCheck(context);
      }
    }
    EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(context);
    // The stored name is what removeManagedStoreAccount compares against.
    // installApplicationWithStoreId also checks it when deciding whether an install option fits.
    enrollmentConfig.setEnrollPolicy(enacityName);
    PreferenceStore.saveEnrollmentSettings(context, enrollmentConfig, false);
    PlayServicesService.startAccountCreation(context, commandUuid);
    String registrationId = DeviceInfo.getDeviceId(context);
    sendAcknowledgement(registrationId, commandUuid);
  }

  /**
   * Decodes the image with Base64Images and scales it to a square of the launcher icon size,
   * without filtering. It returns the result as PNG bytes. A null input or an undecodable image
   * gives null. For example, a 512-pixel image becomes iconSize × iconSize pixels.
   */
  private byte[] encodeScaledPng(String data) {
    byte[] signature = null;
    if (data != null) {
      Bitmap original = Base64Images.decode(data);
      if (original != null) {
        int iconSize = CommonUtils.getLauncherIconSize(context);
        Bitmap signatureImage = Bitmap.createScaledBitmap(original, iconSize, iconSize, false);
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        signatureImage.compress(Bitmap.CompressFormat.PNG, 100, ostream);
        signature = ostream.toByteArray();
      }
    }
    return signature;
  }

  /**
   * Switches the default Bluetooth adapter on or off. The BLUETOOTH_CONNECT permission must be
   * granted. A device without an adapter fails the command.
   */
  @SuppressLint("MissingPermission")
  private void setBluetoothEnabled(boolean enabled) throws Exception {
    boolean permitted = PermissionHelper.hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
    if (!permitted) throw new Exception("Insufficient Bluetooth Permissions");
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null) {
      if (enabled) {
        adapter.enable();
      } else {
        adapter.disable();
      }
    } else {
      throw new Exception("Bluetooth is not supported on this device");
    }
  }

  /**
   * Switches data roaming through the Knox custom settings manager. The checks run in order: Knox
   * API 17 or higher, then a premium license key, then a zero result. A SecurityException
   * schedules a KPE check and is rethrown.
   */
  private void setDataRoamingEnabled(boolean enabled) throws Exception {
    try {
      if (!KnoxHelper.isApiAtLeast(17)) {
        throw new Exception("KNOX 2.5 is required");
      }
      if (!KnoxHelper.isPremiumKey(context)) {
        throw new Exception("This action requires a Knox premium license");
      }
      int result = CustomDeviceManager.getInstance().getSettingsManager()
          .setMobileDataRoamingState(enabled);
      if (result != 0) {
        throw new Exception("This action is not supported on this device");
      }
    } catch (SecurityException ex) {
      KnoxHelper.scheduleImmediateKpeCheck(context);
      throw ex;
    }
  }

  /**
   * Same check order as setDataRoamingEnabled, applied to the mobile data state.
   */
  private void setMobileDataEnabled(boolean enabled) throws Exception {
    try {
      if (!KnoxHelper.isApiAtLeast(17)) {
        throw new Exception("KNOX 2.5 is required");
      }
      if (!KnoxHelper.isPremiumKey(context)) {
        throw new Exception("This action requires a Knox premium license");
      }
      int result = CustomDeviceManager.getInstance().getSettingsManager()
          .setMobileDataState(enabled);
      if (result != 0) {
        throw new Exception("This action is not supported on this device");
      }
    } catch (SecurityException ex) {
      KnoxHelper.scheduleImmediateKpeCheck(context);
      throw ex;
    }
  }

  /**
   * Switches Wi-Fi on or off. On releases after P, that is Q and later, device owner mode is
   * required.
   */
  private void setWifiEnabled(boolean enabled) throws Exception {
    int api = Build.VERSION.SDK_INT;
    if (api > Build.VERSION_CODES.P && !DevicePolicyUtils.isDeviceOwner(context)) {
      throw new Exception("'Device Owner Mode' is required to manage wifi settings.");
    }
    WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (manager != null) {
      // Turning Wi-Fi off is refused unless NetworkUtils reports a usable network state.
      if (!enabled && !NetworkUtils.hasValidNetworkState(context)) {
        throw new Exception("No available mobile network detected.");
      }
      manager.setWifiEnabled(enabled);
    } else {
      throw new Exception("Wifi Manager is inaccessible");
    }
  }

  /**
   * Returns the first element child that is not DocumentVersion, skipping text and comment nodes.
   * For example, a root holding whitespace, then DocumentVersion, then WifiConfiguration returns
   * the WifiConfiguration node. It returns null when no such child exists.
   */
  public static Node getFirstElementChild(Element parent) {
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      final Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE &&
          !"DocumentVersion".equals(node.getNodeName())) {
        return node;
      }
    }
    return null;
  }

  /**
   * Returns the installed version code in an IntHolder, or null when the package is absent. On
   * Android P and later the long version code is cast to int.
   */
  private IntHolder getPackageVersion(String packageId) {
    PackageInfo packageInfo = CommonUtils.getPackageInfoOrNull(context, packageId, true);
    if (packageInfo != null) {
      IntHolder info = new IntHolder();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.value = (int) packageInfo.getLongVersionCode();
      } else {
        info.value = packageInfo.versionCode;
      }
      return info;
    }
    return null;
  }

  /**
   * Posts the pending system update, if any, as an array of zero or one entries. It needs Android
   * O and device owner mode. A non-empty 200 reply is saved as the next command.
   */
  private void sendAvailableOsUpdates(String commandUuid) throws Exception {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      !DevicePolicyUtils.isDeviceOwner(context)) {
      throw new Exception("Android Oreo (8) in 'Device Owner Mode' or 'Profile Owner Mode' is required.");
    }
    String registrationUrl = CommonUtils.getRegistrationUrl(context);
    HttpClient client = new HttpClient(registrationUrl);
    JSONArray jsonArray = new JSONArray();
    JSONObject jsonObject = DeviceInfo.getPendingSystemUpdateJson(context);
    if (jsonObject != null) jsonArray.put(jsonObject);
    String id = DeviceInfo.getDeviceId(context);
    HttpResponse response = client.postAvailableUpdates(id, commandUuid, jsonArray);
    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
      String responseData = response.getBody();
      if (!TextUtils.isEmpty(responseData)) {
        CommandStore commandStore = new CommandStore(context);
        commandStore.saveCommand(responseData);
      }
    }
  }

  /**
   * Starts LocationService under a wake lock, with the command uuid as an extra, and then
   * acknowledges the command. This only works while lost mode is on; otherwise the command fails.
   */
  private void sendDeviceLocation(String commandUuid) throws Exception {
    if (!LostModeSettings.isLostModeEnabled(context)) {
      throw new Exception("The device is not in 'Lost mode'");
    }
    Intent intent = new Intent(context, LocationService.class);
    intent.putExtra("com.welnera.mdm.CommandUuid", commandUuid);
    WakeLockManager.startWithWakeLock(context, intent);
    String registrationId = DeviceInfo.getDeviceId(context);
    sendAcknowledgement(registrationId, commandUuid);
  }

  /**
   * Double-checked locking: the lock is taken only while no instance exists. The context from the
   * first call is used, and contexts passed later are ignored.
   */
  public static CommandHandler getInstance(Context context) {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new CommandHandler(context);
        }
      }
    }
    return instance;
  }

  /**
   * Works out the install state reported to the server for one package. A stored record is
   * required; without one the result is Failed with "Unknown error." The checks run in order:
   * installed and current, overall timeout, stalled download, then the stored state.
   */
  private ManagedAppStatus getManagedApplicationState(String packageName) {
    EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(context);
    // The enroll code serves as the timeout in minutes, with 60 when it is 0. The download check
    // starts after at most 10 minutes. For example, code 0 gives 60 and 10, and code 5 gives 5 and
    // 5.
    int timeoutMins = enrollmentConfig.getEnrollCode() != 0 ? enrollmentConfig.getEnrollCode() : 60;
    int statusCheckTimeout = Math.min(timeoutMins, 10);
    PackageInfo packageInfo = CommonUtils.getPackageInfoOrNull(context, packageName, true);
    ManagedAppStore managedAppStore = new ManagedAppStore(context);
    AppManifest app = managedAppStore.getByPackageName(packageName);
    if (app == null) {
      return new ManagedAppStatus("Failed", "Unknown error.");
    }
    if (packageInfo != null) {
      // An installed package counts as Managed when its version is at least the manifest's, or at
      // any version under install status 2. The record is then updated with the installed version
      // and name.
      if (getVersionCode(packageInfo) >= app.getVersionCode() ||
        app.getInstallStatus() == 2) {
        app.setVersionCode(getVersionCode(packageInfo));
        app.setVersion(packageInfo.versionName);
        app.setState(3);
        app.setMandatory(true);
        managedAppStore.update(app);
        return new ManagedAppStatus("Managed", "");
      }
    }
    Calendar calendar = Calendar.getInstance();
    long currentTime = calendar.getTimeInMillis();
    // Minutes since the record's last update. Past the full timeout, the record gets state 5 and
    // error code 101 whatever its state.
    int minutes = TimeUtils.minutesBetween(currentTime, app.getLastUpdated());
    if (minutes > timeoutMins) {
      app.setState(5);
      app.setErrorCode(101);
      managedAppStore.update(app);
      return new ManagedAppStatus("Failed", "The operation timed out.");
    }
    // Past the shorter limit, a download-path record (install status 1) with no live download also
    // fails with 101. For example, 30 minutes under the defaults with a finished download fails
    // here.
    if (minutes > statusCheckTimeout &&
        app.getInstallStatus() == 1) {
      DownloadManager manager = (DownloadManager)
          context.getSystemService(Context.DOWNLOAD_SERVICE);
      boolean isDownloading = isDownloadInProgress(manager, app);
      if (!isDownloading) {
        app.setState(5);
        app.setErrorCode(101);
        managedAppStore.update(app);
        return new ManagedAppStatus("Failed", "The operation timed out.");
      }
    }
    // States 1, 2 and 6 report Installing, and 5 reports Failed. All others report Waiting.
    switch (app.getState()) {
      case 1:
      case 2:
      case 6:
        return new ManagedAppStatus("Installing", "");
      case 5: {
        String errorMessage = "Unknown error.";
        // The stored error code is translated only for install status 2. Other paths keep "Unknown
        // error."
        if (2 == app.getInstallStatus()) {
          errorMessage = EnterpriseInstallErrors.getErrorMessage(app.getErrorCode());
        }
        return new ManagedAppStatus("Failed", errorMessage);
      }
      default:
        return new ManagedAppStatus("Waiting", "");
    }
  }

  /**
   * Version code as a long: the long form on Android P and later, the int field before that.
   */
  private long getVersionCode(PackageInfo packageInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return packageInfo.getLongVersionCode();
    }
    return packageInfo.versionCode;
  }

  /**
   * Records an app for install through the enterprise store path (install status 2). It needs
   * password compliance and device or profile owner. It checks the app against the allow or block
   * list, stores its settings and record, and reports status itself. That way it can read
   * PreviousCommandResult from the reply.
   */
  private void installApplicationGoogleEmm(String commandUuid, String base64Data)
    throws Exception {
    if (!PolicyUtils.isPasswordCompliant(context)) throw new ComplianceException();
    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
    if (!DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
      throw new Exception("The device is not in Device Owner mode");
    }
    String xml = new String(Base64.decode(base64Data, Base64.DEFAULT));
    AppManifest app = AppManifest.parseManifest(xml);
    if (app != null) {
      ConfigurationStore store = new ConfigurationStore(context);
      RestrictionsConfig policy = store.getRestrictions();
      if (policy != null) {
        AppListStore appListStore = new AppListStore(context);
        // With block-all set, only allow-listed ids pass. Otherwise only block-listed ids are
        // refused. With no restrictions stored, every app passes.
        if (policy.isBlockAllApps()) {
          if (!appListStore.getWhitelist().contains(app.getId())) {
            throw new Exception("'" + app.getName() + "' is not listed as 'allowed' and will not be installed.");
          }
        } else {
          if (appListStore.getBlacklist().contains(app.getId())) {
            throw new Exception("'" + app.getName() + "' is blocked and will not be installed.");
          }
        }
      }
      app.setInstallStatus(2);
      if (CommonUtils.isPackageInstalled(context, app.getId())) {
        app.setState(3);
      }
      else dpm.clearUserRestriction(PolicyAdminReceiver.getComponentName(context),
          UserManager.DISALLOW_INSTALL_APPS);
      SettingsProfile settings = app.getAppSettings();
      if (settings != null) {
        AppSettingsStore appSettingsStore = new AppSettingsStore(context);
        // App settings are upserted by their label, and an existing row keeps its timestamp key.
        SettingsProfile existingSettings = appSettingsStore.getByUuid(settings.getLabel());
        if (existingSettings != null) {
          settings.setTimestamp(existingSettings.getTimestamp());
          appSettingsStore.update(settings);
        } else {
          appSettingsStore.insert2(settings);
        }
      }
      ManagedAppStore managedAppStore = new ManagedAppStore(context);
      AppManifest existingApp = managedAppStore.getByPackageName(app.getId());
      if (existingApp != null) {
        // A record that failed with error code 101 or a transient install error restarts at state
        // 0 with no error. Otherwise the stored state and error carry over to the new record.
        if (5 == existingApp.getState() &&
          (101 == existingApp.getErrorCode() ||
            EnterpriseInstallErrors.isTransientError(existingApp.getErrorCode()))) {
          app.setState(0);
          app.setErrorCode(0);
        } else {
          app.setState(existingApp.getState());
          app.setErrorCode(existingApp.getErrorCode());
        }
        app.setInstalledTime(existingApp.getInstalledTime());
        managedAppStore.update(app);
        if (existingApp.isEnabled()) {
          LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
          localBroadcaster.sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
        }
      } else {
        managedAppStore.insert(app);
      }
      String registrationId = DeviceInfo.getDeviceId(context);
      String url = CommonUtils.getRegistrationUrl(context);
      HttpClient client = new HttpClient(url);
      HttpResponse response = client.postStatus(registrationId, commandUuid, "InstallApplicationGoogleEMM", true);
      if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
        String responseData = response.getBody();
        if (!TextUtils.isEmpty(responseData)) {
          try {
            JSONObject json = new JSONObject(responseData);
            String newCommand = json.optString("Command");
            // The reply is saved as the next command only when its Command field is non-empty.
            if (!TextUtils.isEmpty(newCommand)) {
              CommandStore commandStore = new CommandStore(context);
              commandStore.saveCommand(responseData);
            }
            // A missing PreviousCommandResult counts as true. An explicit false marks the stored
            // record with state 5.
            boolean previousResult = json.optBoolean("PreviousCommandResult", true);
            if (!previousResult) {
              existingApp = managedAppStore.getByPackageName(app.getId());
              if (existingApp != null) {
                existingApp.setState(5);
                managedAppStore.update(existingApp);
              }
            }
          } catch (JSONException ignored) {}
        }
      }
    }
  }

  /**
   * Removes an enterprise-store app. Uninstall is unblocked first, on devices matched by the two
   * DeviceInfo checks also through PolicyUtils. When the package is still installed for this user,
   * the record moves to state 4 and a hidden app is unhidden. Otherwise the record is deleted.
   */
  private void removeApplicationGoogleEmm(String packageName) throws Exception {
    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
    if (!DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
      throw new Exception("The device is not in Device Owner mode");
    }
    dpm.clearUserRestriction(PolicyAdminReceiver.getComponentName(context),
        UserManager.DISALLOW_UNINSTALL_APPS);
    if (DeviceInfo.isSonyDevice() || DeviceInfo.isKnoxSupported()) {
      PolicyUtils.setAppUninstallationEnabled(context, packageName);
    }
    ManagedAppStore managedAppStore = new ManagedAppStore(context);
    AppManifest app = managedAppStore.getByPackageName(packageName);
    if (app != null) {
      if (isInstalledForUser(packageName)) {
        app.setInstallStatus(2);
        app.setState(4);
        managedAppStore.update(app);
        ComponentName admin = PolicyAdminReceiver.getComponentName(context);
        boolean isHidden = dpm.isApplicationHidden(admin, packageName);
        if (isHidden) dpm.setApplicationHidden(admin, packageName, false);
      } else {
        managedAppStore.deleteByPackageName(app.getId());
      }
      // isEnabled is read from the record as it was loaded, so the broadcast also fires after that
      // record has been deleted.
      if (app.isEnabled()) {
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
        localBroadcaster.sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
      }
    }
  }

  /**
   * Installs an app through DownloadManager, with install status 1. When the installed version
   * already meets the manifest, it only stores the record at state 3. Otherwise it starts a
   * download unless one is running. Success is reported at the end. Any exception becomes a
   * failure report prefixed "Installation failed.", so nothing propagates to the caller.
   */
  private void installApplication(String commandUuid, String command, AppManifest appInfo) {
    try {
      ManagedAppStore managedAppStore = new ManagedAppStore(context);
      appInfo.setInstallStatus(1);
      IntHolder version = getPackageVersion(appInfo.getId());
      AppManifest existingApp = managedAppStore.getByPackageName(appInfo.getId());
      // For example, manifest version 7 against installed version 7 counts as installed. Version 8
      // against 7 goes to the download branch.
      if (version != null && appInfo.getVersionCode() <= version.value) {
        appInfo.setState(3);
        appInfo.setMandatory(true);
        if (existingApp == null) {
          managedAppStore.insert(appInfo);
        } else {
          existingApp.copyFrom(appInfo);
          managedAppStore.update(existingApp);
          if (existingApp.isEnabled()) {
            LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
            localBroadcaster.sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
          }
        }
      } else {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Skips enqueueing when the stored record's download is still pending, running or paused,
        // or is being installed. The record is then left as it is.
        boolean isDownloading = isDownloadInProgress(manager, existingApp);
        if (!isDownloading) {
          String filename = appInfo.getId() + ".apk";
          File downloadFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
          long electedDownloadId;
          if (downloadFolder != null) {
            // Any earlier file with the same name is deleted first, so the new download can take
            // the same filename.
            CommonUtils.deleteFile(downloadFolder, filename);
          }
          Uri uri = Uri.parse(appInfo.getPackageUrl());
          DownloadManager.Request request = new DownloadManager.Request(uri);
          request.setTitle(context.getString(StringIds.downloadTitle, appInfo.getName()));
          request.setDestinationInExternalFilesDir(context.getApplicationContext(),
              Environment.DIRECTORY_DOWNLOADS, filename);
          // The DownloadManager id is stored in the created-time field. isDownloadInProgress reads
          // it from there later.
          electedDownloadId = manager.enqueue(request);
          appInfo.setCreatedTime(electedDownloadId);
          appInfo.setState(1);
          if (existingApp == null) {
            managedAppStore.insert(appInfo);
          } else {
            existingApp.copyFrom(appInfo);
            managedAppStore.update(existingApp);
            LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
            localBroadcaster.sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
          }
        }
      }
      String registrationId = DeviceInfo.getDeviceId(context);
      sendResponse(registrationId, commandUuid, command, true);
    } catch (Exception ex) {
      String message = "Installation failed. Error message: ";
      message += ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
      String registrationId = DeviceInfo.getDeviceId(context);
      reportFailure(registrationId, commandUuid, message);
    }
  }

  /**
   * Records a store app that the user is to install, with install status 0. It needs password
   * compliance. It is refused when the app is block-listed, or when a device owner has an enroll
   * policy and a work account. Nothing is stored when the package is already installed.
   */
  private void installApplicationWithStoreId(String base64data) throws Exception {
    if (!PolicyUtils.isPasswordCompliant(context)) throw new ComplianceException();
    ManagedAppStore managedAppStore = new ManagedAppStore(context);
    String xml = new String(Base64.decode(base64data, Base64.DEFAULT));
    AppManifest app = AppManifest.parseManifest(xml);
    if (app == null) throw new Exception("Unreadable command.");
    if (DevicePolicyUtils.isDeviceOwner(context)) {
      EnrollmentConfig ec = PreferenceStore.loadEnrollmentSettings(context);
      DeviceInfo deviceInfo = new DeviceInfo(context);
      if (!TextUtils.isEmpty(ec.getEnrollPolicy()) && deviceInfo.getWorkAccount() != null) {
        throw new Exception("Incompatible installation option.");
      }
    }
    AppListStore store = new AppListStore(context);
    if (store.getBlacklist().contains(app.getId())) {
      throw new Exception("The app " + app.getName() + " is blocked and will not be installed.");
    }
    if (!TextUtils.isEmpty(app.getImageUrl())) {
      if (app.getImageUrl().startsWith("//")) {
        app.setImageUrl("http:" + app.getImageUrl());
      }
      byte[] signature = encodeScaledPng(app.getImageUrl());
      if (signature != null) {
        app.setSignature(signature);
      }
    }
    app.setInstallStatus(0);
    // For an uninstalled package, the record is upserted at state 0 with the new signature, and
    // NotificationSync is started.
    if (!CommonUtils.isPackageInstalled(context, app.getId())) {
      AppManifest existingApp = managedAppStore.getByPackageName(app.getId());
      if (existingApp != null) {
        existingApp.copyFrom(app);
        existingApp.setSignature(app.getSignature());
        existingApp.setState(0);
        managedAppStore.update(existingApp);
      } else {
        managedAppStore.insert(app);
      }
      NotificationSync notificationSync = NotificationSync.getInstance(context);
      notificationSync.setRunning(true);
    }
  }

  /**
   * Decodes an app manifest and routes it. The agent's own package goes to updateSelf, the helper
   * package to installHelperPackage, and every other app to the list checks and
   * installApplication. Errors are reported from here, so handleCommand sends nothing more. A
   * non-compliant password is reported as not found.
   */
  private void installApplicationWithManifestUrl(String commandUuid, String command, String base64Data) {
    if (PolicyUtils.isPasswordCompliant(context)) {
      String xml = new String(Base64.decode(base64Data, Base64.DEFAULT));
      AppManifest app = AppManifest.parseManifest(xml);
      if (app != null) {
        // A non-zero deployment timeout is saved to the EnrollmmentSettings preferences under
        // DeploymentTimeout.
        if (app.getDeploymentTimeout() != 0) {
          context.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE).edit()
            .putInt("DeploymentTimeout", app.getDeploymentTimeout()).apply();
        }
        // The signature is set even when encodeScaledPng returns null.
        app.setSignature(encodeScaledPng(app.getImageUrl()));
        try {
          if (context.getPackageName().equals(app.getId())) {
            updateSelf(commandUuid, command, app);
          } else if (app.getId().equals("com.welnera.mdm.helper")) {
            installHelperPackage(commandUuid, command, app);
          } else {
            ConfigurationStore store = new ConfigurationStore(context);
            RestrictionsConfig policy = store.getRestrictions();
            if (policy != null) {
              AppListStore appListStore = new AppListStore(context);
              if (policy.isBlockAllApps()) {
                if (!appListStore.getWhitelist().contains(app.getId())) {
                  throw new Exception("'" + app.getName()
                    + "' is not listed as 'allowed' and will not be installed.");
                }
              } else if (appListStore.getBlacklist().contains(app.getId())) {
                throw new Exception("'" + app.getName() + "' is blocked and will not be installed.");
              }
            }
            SettingsProfile settings = app.getAppSettings();
            if (settings != null) {
              AppSettingsStore appSettingsStore = new AppSettingsStore(context);
              SettingsProfile existingSettings = appSettingsStore.getByUuid(settings.getLabel());
              if (existingSettings != null) {
                settings.setTimestamp(existingSettings.getTimestamp());
                appSettingsStore.update(settings);
              } else {
                appSettingsStore.insert2(settings);
              }
            }
            installApplication(commandUuid, command, app);
          }
        } catch (Exception ex) {
          // The failure report carries the raw exception message, without the prefix that
          // installApplication adds.
          reportFailure(DeviceInfo.getDeviceId(context), commandUuid, ex.getMessage());
        }
      } else {
        reportFailure(DeviceInfo.getDeviceId(context), commandUuid, "Parsing error.");
      }
      return;
    }
    reportNotFound(DeviceInfo.getDeviceId(context), commandUuid);
  }

  /**
   * Locks the screen immediately through DevicePolicyManager.
   */
  public void lockDevice() {
    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
    dpm.lockNow();
  }

  /**
   * Removes or reverts one kind of profile, chosen by a prefix match on the profile type, so any
   * suffix after a known prefix still matches. Every branch except Wi-Fi sends the profile-status
   * broadcast and returns 1. An unknown type throws.
   */
  public int applyProfile(String commandUuid, String profileType, String data) throws Exception {
    ConfigurationManager configurationManager = ConfigurationManager.create(context);
    ConfigurationStore store = new ConfigurationStore(context);
    if (profileType.startsWith("com.welnera.wifi")) {
      WifiConfigurationDao wifiConfigurationDao = new WifiConfigurationDao(context);
      // The Wi-Fi branch returns the manager's result directly, so no broadcast is sent for it.
      return configurationManager.removeWifiProfile(commandUuid, data, wifiConfigurationDao);
    } else if (profileType.startsWith("com.welnera.certificate")) {
      ConfigurationManager.removeCertificateProfile(context, data);
    } else if (profileType.startsWith("com.welnera.exchange")) {
      ConfigurationManager.removeProfileById(context, data);
    } else if (profileType.startsWith("com.welnera.passcode")) {
      ConfigurationManager.resetProfiles(context);
    } else if (profileType.startsWith("com.welnera.restrictions")) {
      DevicePolicyUtils.enforceAllPolicies(context);
    } else if (profileType.startsWith("com.welnera.shortcut")) {
      configurationManager.removeShortcut(data, store);
    } else if (profileType.startsWith("com.welnera.vpn")) {
      ConfigurationManager.removeRestriction(context, data);
    } else if (profileType.startsWith("com.welnera.apn")) {
      ConfigurationManager.removeApn(context, data);
    } else if (profileType.startsWith("com.welnera.appsettings")) {
      ConfigurationManager.removeAppSettings(context, data);
    } else if (profileType.startsWith("com.welnera.webfilter")) {
      configurationManager.onProfileReset();
    } else if (profileType.startsWith("com.welnera.apppermissions")) {
      configurationManager.applyPermissionsForPackage(data, store);
    } else if (profileType.startsWith("com.welnera.lockscreen")) {
      // Clears the lock-screen text and then the stored info. applyConfiguration compares its icon
      // URL against that stored info.
      LockScreenFactory.create(context).setLockScreenInfo(null);
      store.clearLockScreenInfo();
    } else if (profileType.startsWith("com.welnera.appnotifications")) {
      ConfigurationManager.cleanUpCredentials(context);
    } else if (profileType.startsWith("com.welnera.singleapp")) {
      configurationManager.applyLockTaskPackages(store);
    } else if (profileType.startsWith("com.welnera.mail")) {
      ConfigurationManager.removeDeviceProfile(context, data);
    } else {
      throw new Exception("Unsupported configuration type.");
    }
    LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
    localBroadcaster.sendBroadcast(new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));
    return 1;
  }

  /**
   * Wipes the device with flags derived from the command data. Any block on factory reset is
   * lifted first: through Knox when the app is not a profile owner, with errors ignored, and
   * through DevicePolicyManager when it is device owner.
   */
  public void eraseDevice(String args) throws Exception {
    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
    if (DeviceInfo.isKnoxSupported() && !DevicePolicyUtils.isProfileOwner(context)) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getRestrictionPolicy().allowFactoryReset(true);
      } catch (Exception ignored) {
      }
    }
    if (DevicePolicyUtils.isDeviceOwner(context, dpm)) {
      ComponentName admin = PolicyAdminReceiver.getComponentName(context);
      dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET);
    }
    int wipeFlags = PolicyUtils.getResetFlags(args);
    PolicyUtils.wipeWithFlags(context, dpm, wipeFlags);
  }

  /**
   * Adds the app to the UndeployedApps table once, matched by package name. When the app is not
   * enabled, its ManagedApps row is also deleted.
   */
  public void recordUndeployedApp(AppManifest app) {
    Context applicationContext = context.getApplicationContext();
    MdmDatabaseHelper db = MdmDatabaseHelper.getInstance(applicationContext);
    SQLiteDatabase sqliteDatabase = db.getWritableDatabase();
    if (!app.isEnabled()) {
      sqliteDatabase.delete("ManagedApps", "PackageName=?", new String[]{app.getId()});
    }
    String[] columns = new String[]{"PackageName"};
    try (Cursor cursor = sqliteDatabase.query("UndeployedApps", columns,
        null, null, null, null, null)) {
      // On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
      // skipped and the app is inserted.
      cursor.moveToFirst();
      boolean found = false;
      while (!cursor.isAfterLast() && !found) {
        int index = cursor.getColumnIndex("PackageName");
        String packageName = cursor.getString(index);
        if (app.getId().equals(packageName)) found = true;
        cursor.moveToNext();
      }
      if (!found) {
        ContentValues values = new ContentValues();
        values.put("PackageName", app.getId());
        values.put("AppName", app.getName());
        values.put("Company", app.getCompany());
        if (app.getDescription() != null) {
          // Descriptions are cut to 100 characters. For example, a 150-character text keeps its
          // first 100. A null description is left out.
          if (app.getDescription().length() > 100) {
            values.put("Description", app.getDescription().substring(0, 100));
          } else
            values.put("Description", app.getDescription());
        }
        values.put("Version", app.getVersion());
        sqliteDatabase.insert("UndeployedApps", null, values);
      }
    }
  }

  /**
   * Applies one configuration, taken from the first non-DocumentVersion element of the XML. Wi-Fi
   * and user certificates return the install stage. All other kinds return 0 after applying, and
   * unknown kinds throw. A root with no such element applies nothing and returns 0.
   */
  public int applyConfiguration(String commandUuid, String xml) throws Exception {
    Document document = XmlUtils.parseDocument(xml);
    Element parent = document.getDocumentElement();
    ConfigurationManager configurationManager = ConfigurationManager.create(context);
    Node node = getFirstElementChild(parent);
    if (node != null && !TextUtils.isEmpty(node.getNodeName())) {
      if ("WifiConfiguration".equals(node.getNodeName())) {
        WifiConfiguration2 wifiConfiguration = WifiConfiguration2.parseFromNode(node);
        ConfigurationUpdateStore configurationUpdateStore = new ConfigurationUpdateStore(context);
        ConfigurationUpdate request = new ConfigurationUpdate();
        // The full XML is saved as a pending update of type 1 before installing. It is deleted
        // only when the stage is 0, so any other stage leaves the pending record in place.
        request.setUuid(wifiConfiguration.getLabel());
        request.setConfigurationType(1);
        request.setData(xml);
        configurationUpdateStore.save(request);
        int stage = configurationManager.addWifiProfile(wifiConfiguration,
            new WifiConfigurationDao(context), commandUuid);
        if (stage == 0) {
          configurationUpdateStore.deleteByUuid(wifiConfiguration.getLabel());
        }
        return stage;
      } else if ("CertificateConfiguration".equals(node.getNodeName())) {
        CertificateConfiguration certificateConfiguration = CertificateConfiguration.parseConfiguration(node);
        CertificateInfo2 certificateInfo = certificateConfiguration.getCertificate();
        if (certificateInfo == null) {
          throw new Exception("The configuration contains no certificate.");
        }
        // A CA certificate installs directly, with no pending record, and counts as done. Every
        // other certificate type goes through the staged path with type 2.
        if ("CA".equals(certificateInfo.getType())) {
          ConfigurationManager.installCertificate(context, certificateConfiguration);
          return 0;
        } else {
          ConfigurationUpdateStore configurationUpdateStore = new ConfigurationUpdateStore(context);
          ConfigurationUpdate request = new ConfigurationUpdate();
          request.setUuid(certificateConfiguration.getLabel());
          request.setConfigurationType(2);
          request.setData(xml);
          configurationUpdateStore.save(request);
          int stage = ConfigurationManager.installUserCertificate(context,
              certificateConfiguration, commandUuid);
          if (stage == 0) {
            configurationUpdateStore.deleteByUuid(certificateConfiguration.getLabel());
          }
          return stage;
        }
      } else {
        switch (node.getNodeName()) {
          case "MailConfiguration": {
            MailConfiguration mailConfiguration = MailConfiguration.fromXml(node);
            ConfigurationManager.installMail(context, mailConfiguration);
            break;
          }
          case "ShortcutConfiguration": {
            WebClipConfig webClipConfig = WebClipConfig.fromXml(node);
            configurationManager.installShortcut(webClipConfig, new ConfigurationStore(context));
            break;
          }
          case "ExchangeConfiguration": {
            ExchangeAccount2 exchangeAccount = ExchangeAccount2.parseAccount(node);
            ConfigurationManager.installProxy(context, exchangeAccount);
            break;
          }
          case "VpnConfiguration": {
            VpnConfiguration vpnConfiguration = VpnConfiguration.parseFromNode(node);
            ConfigurationManager.installVpn(context, vpnConfiguration);
            break;
          }
          case "AppPermissionsConfiguration": {
            PermissionProfile permissionsConfiguration = PermissionProfile.fromXml(node);
            configurationManager.addAppPermissions(permissionsConfiguration);
            break;
          }
          case "SingleAppConfiguration": {
            AppPackageConfig packagesConfiguration = AppPackageConfig.parseFromNode(node);
            configurationManager.startSingleApp(packagesConfiguration);
            break;
          }
          case "RestrictionsConfiguration": {
            RestrictionsConfig restrictionsConfiguration = RestrictionsConfig.fromXml(node);
            DevicePolicyUtils.enforcePolicy(context, restrictionsConfiguration);
            break;
          }
          case "WebFilterConfiguration": {
            WebFilterConfiguration webFilterConfiguration = WebFilterConfiguration.parseFromNode(node);
            configurationManager.installWebFilter(webFilterConfiguration);
            break;
          }
          case "PasscodeConfiguration": {
            PasscodePolicy passcodePolicy = PasscodePolicy.fromXml(node);
            ConfigurationManager.applyPasscodeProfile(context, passcodePolicy);
            break;
          }
          case "LockScreenInfoConfiguration": {
            ConfigInfo configInfo = ConfigInfo.parseConfigInfo(node);
            ConfigurationStore store = new ConfigurationStore(context);
            ConfigInfo lockScreenInfo = store.getLockScreenInfo();
            // When the icon URL matches the stored lock-screen info, the configuration is skipped
            // entirely, even if its text differs.
            if (lockScreenInfo != null && lockScreenInfo.getIconUrl() != null &&
              lockScreenInfo.getIconUrl().equals(configInfo.getIconUrl())) {
              break;
            }
            // The footer is appended after a space. For example, information "Info" and footer
            // "Call desk" give "Info Call desk". An empty footer leaves the information alone.
            String info = TextUtils.isEmpty(configInfo.getFooter()) ? configInfo.getInformation() :
                configInfo.getInformation() + " " + configInfo.getFooter();
            LockScreenFactory.create(context).setLockScreenInfo(info);
            store.saveLockScreenInfo(configInfo);
            break;
          }
          case "ApnConfiguration": {
            ApnProfile apnProfile = ApnProfile.fromXml(node);
            ConfigurationManager.installProfile(context, apnProfile);
            break;
          }
          case "AppSettingsConfiguration": {
            SettingsProfile settingsConfiguration = SettingsProfile.fromXml(node);
            ConfigurationManager.addAppSettings(context, settingsConfiguration);
            break;
          }
          case "AppNotificationsConfiguration": {
            MdmConfig configuration = MdmConfig.parseConfig(node);
            ConfigurationManager.applyAllowedApps(context, configuration);
            break;
          }
          default:
            throw new Exception("Unsupported configuration type");
        }
      }
    }
    return 0;
  }

  /**
   * Entry point for one server message. optString turns missing fields into empty strings. An
   * unreadable message leaves the uuid null, and any empty uuid suppresses all reports. The first
   * group of commands answers the server inside its handler. The rest get a success status here
   * only when no exception is thrown.
   */
  public synchronized void handleCommand(String message) {
    String commandUuid = null;
    try {
      JSONObject jsonMessage = new JSONObject(message);
      commandUuid = jsonMessage.optString("CommandUUID");
      String command = jsonMessage.optString("Command");
      String data = jsonMessage.optString("Data");
      String profileUuid = jsonMessage.optString("ReferenceID");
      if ("DeviceInformation".equals(command)) {
        sendDeviceInformation(commandUuid);
      } else if ("RestartDevice".equals(command)) {
        restartDevice(commandUuid, command);
      } else if ("InstallApplicationWithManifestURL".equals(command)) {
        installApplicationWithManifestUrl(commandUuid, command, data);
      } else if ("DeviceLocation".equals(command)) {
        sendDeviceLocation(commandUuid);
      } else if ("Migrate".equals(command)) {
        migrate(commandUuid, data);
      } else if ("EraseDevice".equals(command)) {
        String registrationId = DeviceInfo.getDeviceId(context);
        // The status goes out with ok false before the wipe starts, because nothing after the wipe
        // can be relied on to run.
        sendResponse(registrationId, commandUuid, command, false);
        eraseDevice(data);
      } else if ("ManagedApplicationStatus".equals(command)) {
        reportManagedApplicationStatus(commandUuid, data);
      } else if ("InstallProfile".equals(command)) {
        installProfile(commandUuid, data);
      } else if ("RemoveProfile".equals(command)) {
        removeProfile(commandUuid, data, profileUuid);
      } else if ("CreateManagedStoreAccount".equals(command)) {
        createManagedStoreAccount(commandUuid, data);
      } else if ("RemoveManagedStoreAccount".equals(command)) {
        removeManagedStoreAccount(commandUuid, data);
      } else if ("AvailableOSUpdates".equals(command)) {
        sendAvailableOsUpdates(commandUuid);
      } else if ("InstallApplicationGoogleEMM".equals(command)) {
        installApplicationGoogleEmm(commandUuid, data);
      } else {
        // The commands below are confirmed to the server once they succeed
        if ("InstallApplicationWithStoreID".equals(command)) {
          installApplicationWithStoreId(data);
        } else if ("RemoveApplication".equals(command)) {
          removeApplication(data);
        } else if ("UpdateData".equals(command)) {
          updateData(data);
        } else if ("ClearPasscode".equals(command)) {
          clearPasscode(data);
        } else if ("ResetPasscode".equals(command)) {
          resetPasscode(data);
        } else if ("LockDevice".equals(command)) {
          lockDevice();
        } else if ("EnableLostMode".equals(command)) {
          DevicePolicyUtils.updateLostMode(context, data);
        } else if ("DisableLostMode".equals(command)) {
          DevicePolicyUtils.disableLostMode(context, data);
        } else if ("PlayLostModeSound".equals(command)) {
          playLostModeSound();
        } else if ("Wallpaper".equals(command)) {
          setWallpaper(data);
        } else if ("DeviceName".equals(command)) {
          throw new Exception("Setting device name is not supported.");
        } else if ("RemoveApplicationGoogleEMM".equals(command)) {
          removeApplicationGoogleEmm(data);
        } else if ("InstallConfigurationGoogleEMM".equals(command)) {
          installManagedConfiguration(data);
        } else if ("RemoveConfigurationGoogleEMM".equals(command)) {
          removeConfigurationAcknowledged(profileUuid);
        } else if ("EnableBluetooth".equals(command)) {
          setBluetoothEnabled(true);
        } else if ("DisableBluetooth".equals(command)) {
          setBluetoothEnabled(false);
        } else if ("EnableDataRoaming".equals(command)) {
          setDataRoamingEnabled(true);
        } else if ("DisableDataRoaming".equals(command)) {
          setDataRoamingEnabled(false);
        } else if ("EnableWifi".equals(command)) {
          setWifiEnabled(true);
        } else if ("DisableWifi".equals(command)) {
          setWifiEnabled(false);
        } else if ("EnableLocationServices".equals(command)) {
          PolicyUtils.setLocationEnabled(context, true);
        } else if ("DisableLocationServices".equals(command)) {
          PolicyUtils.setLocationEnabled(context, false);
        } else if ("EnableMobileData".equals(command)) {
          setMobileDataEnabled(true);
        } else if ("DisableMobileData".equals(command)) {
          setMobileDataEnabled(false);
        } else if ("RenewKnoxLicenses".equals(command)) {
          boolean result = KnoxHelper.fetchAndActivateLicense(context);
          if (!result) {
            throw new Exception("Failed to retrieve a valid license key from server.");
          }
        } else {
          throw new Exception("Unknown command.");
        }
        // Reached only when the handler returned normally, including handlers that did nothing for
        // their input.
        String registrationId = DeviceInfo.getDeviceId(context);
        sendResponse(registrationId, commandUuid, command, true);
      }
    } catch (ComplianceException ex) {
      // Compliance failures are reported as not found instead of as errors.
      if (!TextUtils.isEmpty(commandUuid)) {
        String registrationId = DeviceInfo.getDeviceId(context);
        reportNotFound(registrationId, commandUuid);
      }
    } catch (Exception ex) {
      if (!TextUtils.isEmpty(commandUuid)) {
        String registrationId = DeviceInfo.getDeviceId(context);
        // The exception message is passed as-is and may be null, for example for the message-less
        // exceptions that the passcode handlers can throw.
        reportFailure(registrationId, commandUuid, ex.getMessage());
      }
    }
  }

}
