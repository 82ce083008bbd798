/*
 * Takes a device through provisioning. It looks up a customer's server and enrollment settings,
 * authenticates and enrolls the device, prepares the work environment, and then applies server
 * restrictions and registers push and password tokens. Most public actions run their network work
 * on the application's executor and report through LiveData, using postValue from those worker
 * threads. ServerSettingsTask fetches settings and keeps them both in synchronized fields and in
 * PreferenceStore, so the getters can fall back to the stored copies. EnrollmentStatusTask later
 * reads the stored settings, and ServerSettingsTask seeds their enroll policy.
 */
package provisioning.viewmodel;

import app.config.ConfigurationManager;
import app.config.DevicePolicyUtils;

import app.config2.RestrictionsConfig;

import app.common.Base64Images;
import app.common.CommonUtils;
import app.common.CryptoUtils;
import app.common.DeviceIdentifiers;
import app.common.DeviceInfo;
import app.common.EnrollmentConfig;
import app.common.LegacyGcmHelper;
import app.common.PreferenceStore;
import app.common.WorkScheduler;

import app.network.EnrollmentSettings;
import app.network.HttpClient;
import app.network.HttpResponse;

import app.resources.StringIds;

import com.google.android.gms.tasks.Tasks;

import device.info.AccountResult;
import device.info.CurrentUser;
import device.info.EnrollmentRequest;
import device.info.PayloadDecoder;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.CheckinWorker;
import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback;
import com.google.android.apps.work.dpcsupport.DpcSupportClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each action returns a LiveData that observers must watch. Some actions reuse one shared instance
 * and others create a fresh one per call, which decides whether old observers see new results.
 */
public class ProvisioningViewModel extends AndroidViewModel {
    private device.info.EnrollmentConfig deviceSettings;
    private EnrollmentConfig serverSettings;
    private final DevicePolicyManager devicePolicyManager;
    /**
     * Shared across every loadCustomer call, so one observer sees the result of each
     * ServerSettingsTask run.
     */
    private final MutableLiveData<OperationResult> customerResult;
    /**
     * Replaced on each checkDeviceStatus call, so EnrollmentStatusTask posts only to the most
     * recently returned LiveData.
     */
    private MutableLiveData<AccountResult> enrollmentStatus;
    /**
     * Replaced on each startDpcSupportDownload call, and the install callback writes to whichever
     * instance is current.
     */
    private MutableLiveData<OperationResult> progress;
    private final MutableLiveData<OperationResult> enrollResult;
    /**
     * Only the emission matters: the value posted is always null.
     */
    private final MutableLiveData<Void> timeoutResult;
    private final MutableLiveData<Bitmap> logoBitmap;
    private final String tag = "ProvisioningViewModel";
    private final MutableLiveData<OperationResult> restrictionsResult;
    /**
     * Read by the delayed timeout check on the main looper to suppress the timeout once enrollment
     * has finished.
     */
    private boolean done;

    public ProvisioningViewModel(Application application) {
        super(application);
        customerResult = new MutableLiveData<>();
        enrollResult = new MutableLiveData<>();
        logoBitmap = new MutableLiveData<>();
        restrictionsResult = new MutableLiveData<>();
        timeoutResult = new MutableLiveData<>();
        devicePolicyManager = (DevicePolicyManager) application.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Treats 401 and 404 as rejected credentials, and 500 only when its message is exactly
     * "Authentication failed". A null message returns false even for 401, so (401, null) is
     * classed as a connection failure. (500, "Server error") likewise returns false and gets error
     * code 2.
     */
    private boolean isAuthFailure(int statusCode, String errorMessage) {
        if (errorMessage != null) {
            return statusCode == 500 && errorMessage.equals("Authentication failed")
                    || statusCode == 401
                    || statusCode == 404;
        }
        return false;
    }

    /**
     * A null id makes ServerSettingsTask fall back to the customer id in the stored registration
     * parameters.
     */
    public LiveData<OperationResult> loadDefaultCustomer() {
        return loadCustomer(null);

    }

    /**
     * Returns at once; the shared LiveData receives the outcome when the background task finishes.
     */
    public LiveData<OperationResult> loadCustomer(String customerId) {
        MdmApplication app = (MdmApplication) getApplication();
        app.executorService.execute(new ServerSettingsTask(customerId));
        return this.customerResult;
    }

    /**
     * The stored copy is returned without being cached, so each call reloads it until
     * setServerSettings fills the field.
     */
    public synchronized EnrollmentConfig getServerSettings() {
        if (this.serverSettings == null)
            return PreferenceStore.loadEnrollmentSettings(getApplication());
        return this.serverSettings;
    }

    /**
     * Same fallback as getServerSettings, using the stored registration parameters.
     */
    public synchronized device.info.EnrollmentConfig getDeviceSettings() {
        if (this.deviceSettings == null)
            return PreferenceStore.loadRegistrationParameters(getApplication());
        return this.deviceSettings;
    }

    /**
     * Runs in the background and reports no completion. The steps clear network state, unregister
     * push, reset the status and checked-in flags, and remove the device admin.
     */
    public void clearEnrollmentData() {
        MdmApplication app = ((MdmApplication) getApplication());
        app.executorService.execute(() -> {
            EnrollmentSettings.clearState(app);
            LegacyGcmHelper.unregisterDevice(app);
            PreferenceStore.setEnrollmentStatus(app, 0, false);
            PreferenceStore.setCheckedIn(app, false);
            DevicePolicyUtils.removeDeviceAdmin(app);
        });
    }

    public synchronized void setServerSettings(EnrollmentConfig serverSettings) {
        this.serverSettings = serverSettings;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isDone() {
        return this.done;
    }

    public synchronized void setDeviceSettings(device.info.EnrollmentConfig deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    /**
     * Each call schedules a separate 15-second check, 15000 ms on the main looper. The shared
     * LiveData fires only if setDone(true) has not been called by then.
     */
    public LiveData<Void> getEnrollmentTimeout() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isDone())
                this.timeoutResult.setValue(null);
        }, 15000);
        return this.timeoutResult;
    }

    /**
     * Authenticates according to the mode string, then collects device data, enrolls, and tries to
     * fetch user info. Any failure is turned into an OperationResult message and posted from the
     * worker thread.
     */
    public LiveData<OperationResult> enrollDevice(EnrollmentRequest enrollmentRequest, String enrolUserAuthentication, String serialNumber, String IMEI) {
        ((MdmApplication) getApplication()).executorService.execute(() -> {
            Context ctx = this.getApplication();
            OperationResult result = new OperationResult();
            // error code 1: rejected or missing credentials, 2: server or connection failure
            try {
                HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(ctx));
                // In this mode only the username is sent for authentication; no password is
                // checked locally.
                if ("AzureAuthentication".equals(enrolUserAuthentication)) {
                    HttpResponse httpResponse = httpClient.authenticateAzure(enrollmentRequest.getUsername());
                    if (httpResponse.getStatusCode() != 200) {
                        if (isAuthFailure(httpResponse.getStatusCode(), httpResponse.getErrorMessage())) {
                            result.setErrorCode(1);
                            throw new Exception(ctx.getString(StringIds.azureAuthenticationFailed));
                        } else {
                            result.setErrorCode(2);
                            throw new Exception(ctx.getString(StringIds.connectionFailed));
                        }
                    }
                } else if ("WelneRa".equals(enrolUserAuthentication)) {
                    String username = enrollmentRequest.getUsername();
                    // Both username and password must be present, otherwise the call fails with
                    // code 1 before any request is made.
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(enrollmentRequest.getPassword())) {
                        HttpResponse httpResponse = httpClient.authenticateWithPassword(username, enrollmentRequest.getPassword());
                        if (httpResponse.getStatusCode() != 200) {
                            if (isAuthFailure(httpResponse.getStatusCode(), httpResponse.getErrorMessage())) {
                                result.setErrorCode(1);
                                throw new Exception(ctx.getString(StringIds.passwordAuthenticationFailed));
                            } else {
                                result.setErrorCode(2);
                                throw new Exception(ctx.getString(StringIds.connectionFailed));
                            }
                        }
                    } else {
                        result.setErrorCode(1);
                        throw new Exception(ctx.getString(StringIds.credentialsRequired));
                    }
                } else if ("RequireEmail".equals(enrolUserAuthentication)) {
                    // An empty email fails before any request; the email travels in the username
                    // field of the request.
                    if (TextUtils.isEmpty(enrollmentRequest.getUsername())) {
                        result.setErrorCode(1);
                        throw new IllegalArgumentException(ctx.getString(StringIds.emailRequired));
                    }
                    HttpResponse httpResponse = httpClient.login(null, enrollmentRequest.getUsername());
                    if (httpResponse.getStatusCode() != 200) {
                        if (isAuthFailure(httpResponse.getStatusCode(), httpResponse.getErrorMessage())) {
                            result.setErrorCode(1);
                            throw new Exception(ctx.getString(StringIds.emailAuthenticationFailed));
                        } else {
                            result.setErrorCode(2);
                            throw new Exception(ctx.getString(StringIds.connectionFailed));
                        }
                    }

                }
                device.info.DeviceInfo deviceInfo = device.info.DeviceInfo.collect(ctx);
                // Serial and IMEI supplied by the caller replace the collected values. They are
                // also saved under the "uniqueueIdentifiers" preferences, so later reads can see
                // them.
                if (serialNumber != null || IMEI != null) {
                    SharedPreferences prefs = ctx.getSharedPreferences("uniqueueIdentifiers", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    if (serialNumber != null) {
                        deviceInfo.setSerialNumber(serialNumber);
                        editor.putString("serialNumber", serialNumber);
                    }
                    if (IMEI != null) {
                        deviceInfo.setImei(IMEI);
                        editor.putString("imei", IMEI);
                    }
                    // apply() writes asynchronously, so the enrollment request does not wait for
                    // the disk.
                    editor.apply();
                }
                JSONObject json = new JSONObject();
                // The server expects the device description nested under the "Device" key.
                json.put("Device", deviceInfo.toJson());

                HttpResponse httpResponse;
                // The mode decides which argument slot carries the username. Azure and password
                // modes pass it as the user name, email mode passes it as the email, and any other
                // mode passes neither.
                if ("AzureAuthentication".equals(enrolUserAuthentication) || "WelneRa".equals(enrolUserAuthentication)) {
                    httpResponse = httpClient.enroll(enrollmentRequest.getEnrollmentCode(), enrollmentRequest.getUsername(), null, json);
                } else if ("RequireEmail".equals(enrolUserAuthentication)) {
                    httpResponse = httpClient.enroll(enrollmentRequest.getEnrollmentCode(), null, enrollmentRequest.getUsername(), json);
                } else
                    httpResponse = httpClient.enroll(enrollmentRequest.getEnrollmentCode(), null, null, json);
                // Any non-200 enrollment response counts as a server failure (code 2), whatever
                // the status.
                if (httpResponse.getStatusCode() != 200) {
                    result.setErrorCode(2);
                    throw new Exception("Failed to enroll device");
                }
                String deviceId = DeviceInfo.getDeviceId(ctx);
                // User info is best effort: a non-200 response leaves enrollment marked successful
                // and simply skips saving the user.
                httpResponse = httpClient.fetchUserInfo(deviceId);
                if (httpResponse.getStatusCode() == 200) {
                    CurrentUser userInfo = CurrentUser.parse(httpResponse.getBody());
                    PreferenceStore.saveUserInfo(ctx, userInfo);
                }
                result.setFinished(true);
                result.setSuccess(true);
            } catch (Exception e) {
                result.setFinished(true);
                // Exceptions thrown above carry localized strings; the fallback covers exceptions
                // raised with no message.
                result.setMessage(e.getMessage() != null ? e.getMessage() : "Unknown error");
            }
            this.enrollResult.postValue(result);
        });

        return this.enrollResult;
    }

    /**
     * Uses setValue both here and in the callback, so this must be called on the main thread. A
     * fresh LiveData per call means earlier observers stop receiving progress.
     */
    public LiveData<OperationResult> startDpcSupportDownload() {
        this.progress = new MutableLiveData<>();
        this.progress.setValue(new OperationResult(this.getApplication().getString(StringIds.workEnvironmentPreparing)));
        ComponentName admin = PolicyAdminReceiver.getComponentName(getApplication());
        DpcSupportClient client = new DpcSupportClient(this.getApplication(), admin);
        PlayStoreInstallCallback callback = new PlayStoreInstallCallback() {
            @Override
            public void onFailure(PlayStoreInstallCallback.PlayStoreInstallError error) {
                // The two flags mark the result as finished but not successful, the same pair
                // startEnrollment uses for failure.
                OperationResult result = new OperationResult(true, false);
                result.setMessage(error.toString());
                progress.setValue(result);
            }

            @Override
            public void onDownloadProgress(float progressPercent) {
                // The progress value is scaled by 100 and truncated, so 0.425 is shown as "42".
                String msg = getApplication().getString(StringIds.workEnvironmentProgress, String.valueOf((int) (progressPercent * 100.0)));
                progress.setValue(new OperationResult(msg));
            }

            @Override
            public void onReady() {
                progress.setValue(new OperationResult(true, true));
            }
        };
        client.ensureWorkingEnvironment(callback);

        return progress;
    }

    /**
     * Failures in applyRestrictions and resetLockState are swallowed inside them. Only command
     * scheduling, push-token registration or password-token sync can skip the status update and
     * check-in and post a failure.
     */
    public LiveData<OperationResult> startEnrollment() {
        ((MdmApplication) getApplication()).executorService.execute(() -> {
            // Runs before the try, so the app version is recorded even when the later steps fail.
            PreferenceStore.setAppVersion(getApplication(), (int) CommonUtils.getAppVersionCode(getApplication()));
            try {
                applyRestrictions();
                WorkScheduler.scheduleServerCommands(getApplication());
                registerGcmToken();
                // Reset-password tokens exist only from API 26 (O), so older devices skip this
                // step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    syncPasswordToken();
                resetLockState();
                PreferenceStore.setEnrollmentStatus(getApplication(), 2, false);
                scheduleCheckin();
                restrictionsResult.postValue(new OperationResult(true, true));
            } catch (Exception e) {
                restrictionsResult.postValue(new OperationResult(true, false));
            }
        });
        return restrictionsResult;
    }

    /**
     * Creates a new LiveData per call and stores it before starting the task, so the task posts to
     * this call's instance.
     */
    public LiveData<AccountResult> checkDeviceStatus() {
        MdmApplication app = (MdmApplication) getApplication();
        MutableLiveData<AccountResult> status = new MutableLiveData<>();
        this.enrollmentStatus = status;
        app.executorService.execute(new EnrollmentStatusTask());
        return status;
    }

    /**
     * Reads the file written by saveLogo. A missing file lands in the catch, and an undecodable
     * file makes decodeStream return null; either way observers get null.
     */
    public LiveData<Bitmap> loadLogo() {
        ((MdmApplication) getApplication()).executorService.execute(() -> {
            try (FileInputStream inputStream = getApplication().openFileInput("logotype.img")) {
                logoBitmap.postValue(BitmapFactory.decodeStream(inputStream));
            } catch (Exception ignored) {
                logoBitmap.postValue(null);
            }

        });
        return this.logoBitmap;
    }

    /**
     * Unlike getServerSettings, this never falls back to storage and may return null.
     */
    public synchronized EnrollmentConfig peekServerSettings() {
        return this.serverSettings;
    }

    public synchronized device.info.EnrollmentConfig peekDeviceSettings() {
        return this.deviceSettings;
    }

    /**
     * Reuses a cached push token when there is one; otherwise it blocks on Tasks.await, so it must
     * run off the main thread. An empty new token throws, which fails startEnrollment.
     */
    private void registerGcmToken() throws Exception {
        Context ctx = getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        String token = prefs.getString("regId", null);

        if (token == null) {
            token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            if (!TextUtils.isEmpty(token)) {
                prefs.edit().putString("regId", token)
                        .putLong("tokenUpdateTime", System.currentTimeMillis())
                        .putInt("tokenType", 1)
                        .commit();
                registerWithServer(token);
            } else {
                throw new Exception();
            }
        } else {
            // Clearing onServer forces registerWithServer to resend a cached token on every
            // enrollment.
            prefs.edit().putBoolean("onServer", false)
                    .commit();
            registerWithServer(token);
        }
    }

    /**
     * Catches Throwable so that any rejection by DevicePolicyManager simply yields false.
     */
    private boolean setPasswordToken(ComponentName admin, byte[] token) {
        boolean result = true;
        try {
            this.devicePolicyManager.setResetPasswordToken(admin, token);
        } catch (Throwable t) {
            result = false;
        }
        return result;
    }

    /**
     * Errors are logged, not rethrown, so enrollment continues without restrictions. A null config
     * from an empty or malformed body is skipped.
     */
    private void applyRestrictions() {
        try {
            RestrictionsConfig restrictionsConfig = fetchRestrictions();
            if (restrictionsConfig != null) {
                ConfigurationManager.create(getApplication()).applyRestrictions(restrictionsConfig);
            }
        } catch (Exception e) {
            Log.e(this.tag, (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    /**
     * Scheduling failures are ignored so they cannot fail enrollment.
     */
    private void resetLockState() {
        try {
            WorkScheduler.scheduleSystemMaintenance(this.getApplication());
        } catch (Exception ignored) {
        }
    }

    private void scheduleCheckin() {
        Context ctx = this.getApplication();
        // Check-in is queued 10 seconds out, and only while the device has not yet checked in.
        if (PreferenceStore.isNotCheckedIn(ctx)) {
            CheckinWorker.enqueueCheckinWork(ctx, true, 10L, TimeUnit.SECONDS);
        }
    }

    /**
     * Does nothing once onServer is true. The flag is set with a synchronous commit only after a
     * 200 response, so a failed send is retried next time.
     */
    private void registerWithServer(String registrationId) throws Exception {
        Context ctx = getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        boolean onServer = prefs.getBoolean("onServer", false);
        if (onServer) {
            return;
        }

        HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(ctx));
        String deviceId = DeviceInfo.getDeviceId(ctx);
        HttpResponse httpResponse = httpClient.sendRegistrationId(deviceId, registrationId);
        if (httpResponse.getStatusCode() != 200)
            throw new Exception();
        prefs.edit().putBoolean("onServer", true).commit();
    }

    /**
     * Skipped once the token is recorded as uploaded. If the token is rejected or not yet active,
     * nothing is uploaded and the flag stays false. The next run then generates and sets a new
     * random token.
     */
    private void syncPasswordToken() throws Exception {
        Context ctx = getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
        boolean onServer = prefs.getBoolean("passwordTokenOnServer", false);
        if (!onServer) {
            DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(ctx);
            byte[] token = CryptoUtils.generateRandomBytes();
            ComponentName admin = PolicyAdminReceiver.getComponentName(getApplication());
            boolean tokenSet = setPasswordToken(admin, token);
            if (tokenSet && dpm.isResetPasswordTokenActive(admin)) {
                // Base64.DEFAULT may insert line breaks in the encoded token sent to the server.
                String base64 = Base64.encodeToString(token, Base64.DEFAULT);
                HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(ctx));
                String deviceId = DeviceInfo.getDeviceId(ctx);
                HttpResponse httpResponse = httpClient.uploadPasswordToken(deviceId, base64);
                if (httpResponse.getStatusCode() != 200)
                    throw new Exception();
                prefs.edit().putBoolean("passwordTokenOnServer", true).commit();
            }
        }
    }

    /**
     * Returns null for a null, empty or malformed body. Missing keys default to permissive values,
     * except ForceBrowserFraudWarning, AllowDebugMode and ForceAppVerification, which default to
     * false, and DefaultAppPermissionPolicy, which defaults to 0.
     */
    private RestrictionsConfig parseRestrictions(String json) {
        if (json == null || json.isEmpty())
            return null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            RestrictionsConfig restrictionsConfig = new RestrictionsConfig();
            restrictionsConfig.setAllowDataRoamingActivation(jsonObject.optBoolean("AllowDataRoamingActivation", true));
            restrictionsConfig.setAllowCamera(jsonObject.optBoolean("AllowCamera", true));
            restrictionsConfig.setAllowInstallingApps(jsonObject.optBoolean("AllowInstallingApps", true));
            restrictionsConfig.setAllowNonStoreInstallation(jsonObject.optBoolean("AllowNonStoreInstallation", true));
            restrictionsConfig.setAllowRemovingApps(jsonObject.optBoolean("AllowRemovingApps", true));
            restrictionsConfig.setAllowScreenCapture(jsonObject.optBoolean("AllowScreenCapture", true));
            restrictionsConfig.setAllowWallpaperModification(jsonObject.optBoolean("AllowWallpaperModification", true));
            // Several server keys map onto differently named setters here and below; for example,
            // AllowDiagnosticData feeds setAllowGoogleCrashReport.
            restrictionsConfig.setAllowVoiceAssistant(jsonObject.optBoolean("AllowSiri", true));
            restrictionsConfig.setAllowBrowser(jsonObject.optBoolean("AllowBrowser", true));
            restrictionsConfig.setAllowBrowserAutofill(jsonObject.optBoolean("AllowBrowserAutofill", true));
            restrictionsConfig.setAllowBrowserJavaScript(jsonObject.optBoolean("AllowBrowserJavaScript", true));
            restrictionsConfig.setAllowBrowserPopups(jsonObject.optBoolean("AllowBrowserPopups", true));
            restrictionsConfig.setForceBrowserFraudWarning(jsonObject.optBoolean("ForceBrowserFraudWarning", false));
            restrictionsConfig.setAcceptBrowserCookies(jsonObject.optBoolean("AcceptBrowserCookies", true));
            restrictionsConfig.setAllowUseOfGooglePlay(jsonObject.optBoolean("AllowUseOfItunesStore", true));
            restrictionsConfig.setAllowGoogleCrashReport(jsonObject.optBoolean("AllowDiagnosticData", true));
            restrictionsConfig.setAllowFactoryReset(jsonObject.optBoolean("AllowEraseContentAndSettings", true));
            restrictionsConfig.setAllowIncomingCalls(jsonObject.optBoolean("AllowIncomingCalls", true));
            restrictionsConfig.setAllowOutgoingCalls(jsonObject.optBoolean("AllowOutgoingCalls", true));
            restrictionsConfig.setAllowBluetoothModification(jsonObject.optBoolean("AllowBluetoothModification", true));
            restrictionsConfig.setAllowVpnCreation(jsonObject.optBoolean("AllowVPNCreation", true));
            restrictionsConfig.setAllowLockScreenNotifications(jsonObject.optBoolean("AllowLockScreenNotifications", true));
            restrictionsConfig.setAllowDebugMode(jsonObject.optBoolean("AllowDebugMode", false));
            restrictionsConfig.setDefaultAppPermissionPolicy(jsonObject.optInt("DefaultAppPermissionPolicy", 0));
            restrictionsConfig.setAllowWifiModification(jsonObject.optBoolean("AllowWifiModification", true));
            restrictionsConfig.setAllowLocationServicesModification(jsonObject.optBoolean("AllowLocationServicesModification", true));
            restrictionsConfig.setForceAppVerification(jsonObject.optBoolean("ForceAppVerification", false));
            return restrictionsConfig;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A non-200 status throws, and applyRestrictions catches and logs it.
     */
    private RestrictionsConfig fetchRestrictions() throws Exception {
        Context ctx = getApplication();
        HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(ctx));
        String deviceId = DeviceInfo.getDeviceId(getApplication());
        HttpResponse httpResponse = httpClient.fetchRestrictions(deviceId);
        if (200 != httpResponse.getStatusCode()) {
            throw new Exception();
        }

        return parseRestrictions(httpResponse.getBody());
    }

    /**
     * Resolves the customer's server URL, fetches that server's enrollment settings, then caches,
     * persists and fires the result on customerResult.
     */
    private class ServerSettingsTask implements Runnable {
        private final String customerId;

        ServerSettingsTask(String customerId) {
            this.customerId = customerId;
        }

        @Override
        public void run() {
            MdmApplication app = (MdmApplication) getApplication();
            device.info.EnrollmentConfig registrationParameters = PreferenceStore.loadRegistrationParameters(app);
            OperationResult result = new OperationResult();

            try {
                String customerId = this.customerId;
                if (customerId == null) {
                    customerId = registrationParameters.getCustomerId();
                }
                if (customerId != null) {
                    // The server URL must be resolved first, because the settings request below is
                    // sent to it.
                    String serverUrl = fetchServerUrl(customerId);
                    registrationParameters.setCustomerId(customerId);
                    registrationParameters.setServerUrl(serverUrl);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Device-protected storage can be read before the user unlocks the device,
                        // so the URL is also kept there from API 24 (N).
                        SharedPreferences prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE);
                        prefs.edit().putString("Url", serverUrl).commit();
                    }

                    HttpClient httpClient = new HttpClient(serverUrl);
                    HttpResponse httpResponse = httpClient.fetchServerSettings(customerId);
                    if (httpResponse.getStatusCode() != 200)
                        throw new Exception("Failed to retreive server settings");
                    EnrollmentConfig enrollmentConfig = EnrollmentConfig.fromJson(httpResponse.getBody());
                    String enrolUserAuthentication = enrollmentConfig.getEnrollUserAuthentication();
                    // An existing username is kept. Otherwise the password mode takes the user id
                    // and the email mode takes the email, and other modes leave it empty.
                    if (TextUtils.isEmpty(registrationParameters.getUsername())) {
                        if ("WelneRa".equals(enrolUserAuthentication))
                            registrationParameters.setUsername(registrationParameters.getUserId());
                        else if ("RequireEmail".equals(enrolUserAuthentication))
                            registrationParameters.setUsername(registrationParameters.getEmail());
                    }
                    PreferenceStore.saveRegistrationParameters(app, registrationParameters, false);
                    setDeviceSettings(registrationParameters);
                    // Seeding the enroll policy lets EnrollmentStatusTask skip its registration
                    // request when the enterprise id is non-empty.
                    enrollmentConfig.setEnrollPolicy(registrationParameters.getEnterpriseId());
                    PreferenceStore.saveEnrollmentSettings(app, enrollmentConfig, false);
                    setServerSettings(enrollmentConfig);
                    String url = enrollmentConfig.getCustomerLogoUrl();
                    // Runs after both settings are saved; a logo file that cannot be opened is
                    // only logged.
                    saveLogo(app, url);
                    result.setFinished(true);
                    result.setSuccess(true);
                } else {
                    throw new IllegalStateException("Missing customer id");
                }
            } catch (Exception e) {
                result.setFinished(true);
                // Unlike enrollDevice, the message may be null here when the exception has none.
                result.setMessage(e.getMessage());
            }

            customerResult.postValue(result);
        }

        private void saveLogo(Context ctx, String url) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    Base64Images.writeTo(url, ctx.openFileOutput("logotype.img", Context.MODE_PRIVATE));
                } catch (FileNotFoundException e) {
                    Log.e(tag, (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                }
            }
        }

        private String fetchServerUrl(String customerId) throws Exception {
            // The lookup base URL can be overridden by a system property; otherwise the built-in
            // default is used.
            HttpClient httpClient = new HttpClient(System.getProperty("mdm.system.url", "https://mdm.provider.example/system/"));
            HttpResponse httpResponse = httpClient.fetchServerInfo(customerId);

            if (httpResponse.getStatusCode() != 200) {
                String msg;
                // Only 404 is reported as an unknown customer; every other non-200 status gets the
                // generic lookup-failure text.
                if (httpResponse.getStatusCode() == 404) {
                    msg = getApplication().getString(StringIds.customerNotFound);
                } else {
                    msg = getApplication().getString(StringIds.customerLookupFailed);
                }

                throw new Exception(msg);
            }

            // The server URL is taken from the decoded response body, not from the raw body.
            PayloadDecoder decoder = new PayloadDecoder(httpResponse.getBody());
            return decoder.decode();
        }
    }

    /**
     * Posts success with the token body, success with null, or failure with the exception message.
     */
    private class EnrollmentStatusTask implements Runnable {
        @Override
        public void run() {
            try {
                Context ctx = getApplication();
                HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(ctx));
                // Locale.US keeps upper-casing independent of the device language, where some
                // locales map letters differently.
                String deviceId = DeviceInfo.getDeviceId(ctx).toUpperCase(Locale.US);
                String serial = DeviceIdentifiers.getSerialNumber(ctx);
                EnrollmentConfig registrationSettings = PreferenceStore.loadEnrollmentSettings(ctx);
                HttpResponse httpResponse;
                // The enroll policy is looked up once and then cached in the saved settings. Later
                // calls go straight to requestEnterpriseToken.
                if (TextUtils.isEmpty(registrationSettings.getEnrollPolicy())) {
                    httpResponse = httpClient.requestRegistration(deviceId, serial);
                    if (httpResponse.getStatusCode() != 200)
                        throw new Exception("Connection error");
                    registrationSettings.setEnrollPolicy(httpResponse.getBody());
                }
                if (!TextUtils.isEmpty(registrationSettings.getEnrollPolicy())) {
                    // The policy is saved before the token request, so a fetched policy stays
                    // cached even if that request fails.
                    PreferenceStore.saveEnrollmentSettings(getApplication(), registrationSettings, false);
                    httpResponse = httpClient.requestEnterpriseToken(deviceId, serial, registrationSettings.getEnrollPolicy());
                    if (httpResponse.getStatusCode() != 200) {
                        throw new Exception("Connection error");
                    }
                    // An empty body is still a success, but observers get a null token.
                    if (!TextUtils.isEmpty(httpResponse.getBody())) {
                        enrollmentStatus.postValue(new AccountResult(true, null, httpResponse.getBody()));
                    } else {
                        enrollmentStatus.postValue(new AccountResult(true, null, null));
                    }
                } else {
                    enrollmentStatus.postValue(new AccountResult(true, null, null));
                }
            } catch (Exception e) {
                enrollmentStatus.postValue(new AccountResult(false, e.getMessage(), null));
            }
        }
    }
}
