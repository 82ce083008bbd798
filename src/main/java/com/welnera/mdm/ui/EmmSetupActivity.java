/*
 * Drives device enrollment as a chain of LiveData callbacks from ProvisioningViewModel and
 * RemoteJsonViewModel. onCreate stores any provisioning extras and applies device policies. On
 * Knox devices it then activates a license, and on other devices it starts the DPC support
 * download directly. statusObserver branches to token sign-in or checkEnterpriseAccount, both of
 * which lead through onSetupResult or the location step to waitForCheckIn, which finishes with
 * RESULT_OK. Failures show ConfirmDialogFragment dialogs keyed by string tags, and
 * onDialogButtonClick either retries a step or falls back to provisionDevice.
 */
package com.welnera.mdm.ui;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.common.PermissionHelper;
import app.common.PolicyUtils;
import app.common.PreferenceStore;
import app.config.DevicePolicyUtils;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.ConfirmDialogFragment;
import app.ui.DialogActionListener;
import app.ui.LocationTrackingDialogFragment;
import app.ui.SimpleDialogFragment;
import device.info.AccountResult;
import device.info.EnrollmentConfig;
import provisioning.viewmodel.OperationResult;
import provisioning.viewmodel.ProvisioningViewModel;
import provisioning.viewmodel.RemoteJsonViewModel;

import android.accounts.Account;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.google.android.apps.work.dpcsupport.AddAccountCallback;
import com.google.android.apps.work.dpcsupport.EnterpriseAccountSetup;
import com.google.android.apps.work.dpcsupport.DpcSupportClient;
import com.google.android.apps.work.dpcsupport.EnterpriseUserInfo;
import com.google.android.apps.work.dpcsupport.AccountSetupCallback;
import com.google.android.apps.work.dpcsupport.RestrictionsProxyInstaller;
import com.google.android.gms.location.LocationRequest;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Implements DialogActionListener so the dialogs it shows can report button clicks back through
 * onDialogButtonClick, matched by the tag each dialog was created with.
 */
public class EmmSetupActivity extends AppCompatActivity implements DialogActionListener {
    /**
     * Stays registered while getAndroidId returns null, until the activity is destroyed. The first non-null ID is stored under
     * RegistrationParameters/DeviceId, and then the observer unregisters, so later changes are
     * ignored.
     */
    private class DeviceIdObserver extends ContentObserver {
        public DeviceIdObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            String androidId = CommonUtils.getAndroidId(EmmSetupActivity.this.getApplication());
            if (androidId != null) {
                EmmSetupActivity.this.getApplication().getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit().putString("DeviceId", androidId).apply();
                EmmSetupActivity.this.getApplication().getContentResolver().unregisterContentObserver(this);
            }
        }
    }

    /**
     * Turns both outcomes of token-based enterprise sign-in into an AccountResult, success with
     * the account email or failure with the error name. It passes that result to onSetupResult,
     * the same method registerAccount reports to.
     */
    private AccountSetupCallback accountSetupListener;
    /**
     * Built in onCreate, so setupEnterpriseAccount must not be called before onCreate has run.
     */
    private EnterpriseAccountSetup accountSetup;
    private final String checkInErrorTag = "checkInError";
    private DeviceIdObserver deviceIdObserver;
    private final String enterpriseAccountErrorTag = "enterpriseAccountError";
    /**
     * Final step: a successful check-in ends the activity with RESULT_OK. Any other result shows
     * the checkInError dialog, whose positive button runs waitForCheckIn again and whose other
     * buttons fall back to provisionDevice.
     */
    private final Observer<OperationResult> checkInObserver = operationResult -> {
        if (operationResult.isSuccessful()) {
            EmmSetupActivity.this.setResult(RESULT_OK);
            EmmSetupActivity.this.finish();
            return;
        }
        DialogFragment dialog = ConfirmDialogFragment.newInstance("checkInError", null);
        dialog.show(EmmSetupActivity.this.getSupportFragmentManager(), ConfirmDialogFragment.dialogId);
    };
    private final String playServicesErrorTag = "playServicesUpdateError";
    /**
     * Waits for the Knox license outcome after activateLicense. Only the KNOX_LICENSE_STATUS
     * action is acted on, and the receiver then unregisters itself, so it handles that broadcast
     * once. A failed activation schedules a license retry in 10 minutes, but setup moves on to the
     * DPC support download either way.
     */
    final BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(intent.getAction())) {
                context.unregisterReceiver(this);
                if (!KnoxHelper.isLicenseSuccess(intent)) {
                    KnoxHelper.scheduleLicenseWork(context, 10L, TimeUnit.MINUTES, "KPEKey");
                }
                EmmSetupActivity.this.viewModel.startDpcSupportDownload().observe(EmmSetupActivity.this, EmmSetupActivity.this.getStatusObserver());
            }
        }
    };
    /**
     * Assigned in onCreate before applyDevicePolicies, which reads server settings from it;
     * calling that method earlier would hit a null field.
     */
    ProvisioningViewModel viewModel;
    /**
     * Handles the remote license JSON. A null JSON schedules a license retry in 10 seconds and
     * does not advance setup. A KPEKey that is missing, empty or the literal text null shows
     * SimpleDialogFragment instead. Otherwise both keys are stored and licenseReceiver is
     * registered before activateLicense, so a receiver exists before any status broadcast can
     * arrive.
     */
    private final Observer<JSONObject> licenseObserver = jSONObject -> {
        if (jSONObject != null) {
            String optString = jSONObject.optString("KPEKey");
            String optString2 = jSONObject.optString("CompatibilityKey");
            if (TextUtils.isEmpty(optString) || JSONObject.NULL.toString().equals(optString)) {
                SimpleDialogFragment.newInstance().show(EmmSetupActivity.this.getSupportFragmentManager(), SimpleDialogFragment.dialogId);
                return;
            }
            KnoxHelper.storeLicenseKey(EmmSetupActivity.this, "KPEKey", optString);
            KnoxHelper.storeLicenseKey(EmmSetupActivity.this, "CompatibilityKey", optString2);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
            intentFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
            // Flag 2: the license status broadcasts come from outside the app
            ContextCompat.registerReceiver(EmmSetupActivity.this, EmmSetupActivity.this.licenseReceiver, intentFilter, 2);
            KnoxEnterpriseLicenseManager.getInstance(EmmSetupActivity.this).activateLicense(optString);
            return;
        }
        KnoxHelper.scheduleLicenseWork(EmmSetupActivity.this, 10L, TimeUnit.SECONDS, "KPEKey");
    };
    /**
     * Shows progress text from statusObserver; onSetupResult clears it.
     */
    private TextView statusView;
    /**
     * Follows the DPC support download. Unfinished results only put their message into statusView.
     * On success, an enterprise token in the peeked device settings selects
     * setupEnterpriseAccount, while null settings or an empty token select checkEnterpriseAccount.
     * A finished failure shows a non-cancelable playServicesUpdateError dialog, whose positive
     * button restarts the download.
     */
    private final Observer<OperationResult> statusObserver = operationResult -> {
        if (operationResult.isFinished()) {
            if (operationResult.isSuccessful()) {
                EnrollmentConfig peekDeviceSettings = EmmSetupActivity.this.viewModel.peekDeviceSettings();
                if (peekDeviceSettings == null || TextUtils.isEmpty(peekDeviceSettings.getEnterpriseToken())) {
                    EmmSetupActivity.this.checkEnterpriseAccount();
                    return;
                } else {
                    EmmSetupActivity.this.setupEnterpriseAccount(peekDeviceSettings.getEnterpriseToken());
                    return;
                }
            }
            DialogFragment dialog = ConfirmDialogFragment.newInstance("playServicesUpdateError", null);
            dialog.setCancelable(false);
            dialog.show(EmmSetupActivity.this.getSupportFragmentManager(), ConfirmDialogFragment.dialogId);
            return;
        }
        EmmSetupActivity.this.statusView.setText(operationResult.getMessage());
    };

    /**
     * Lets licenseReceiver, an anonymous inner class, reuse this observer when it starts the
     * download.
     */
    Observer getStatusObserver() {
        return this.statusObserver;
    }

    /**
     * Null until registerAccount has run.
     */
    DeviceIdObserver getDeviceIdObserver() {
        return this.deviceIdObserver;
    }

    /**
     * Static entry point for BackPressedCallback, because provisionDevice is private.
     */
    static void retryProvisioning(EmmSetupActivity activity) {
        activity.provisionDevice();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window draws behind the system bars; the insets
        // listener below pads the root view by the bar sizes.
        EdgeToEdge.enable(this); // Enable edge-to-edge
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityEmmSetup);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.emmSetupRoot), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        CommonUtils.setLightStatusBars(this);

        // Back presses ask for confirmation instead of leaving setup.
        getOnBackPressedDispatcher().addCallback(new BackPressedCallback(this, true));
        // Admin extras from managed provisioning; this is null when the launching intent carries
        // no such extra.
        PersistableBundle persistableBundle = (PersistableBundle) getIntent().getParcelableExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");
        // Extras are copied only when running as profile owner. A missing string key is stored as
        // null because PersistableBundle.getString returns null, and a missing useLocationTracking
        // reads as false.
        if (persistableBundle != null && DevicePolicyUtils.isProfileOwner(this)) {
            EnrollmentConfig enrollmentConfig = new EnrollmentConfig();
            enrollmentConfig.setServerUrl(persistableBundle.getString("serverUrl"));
            enrollmentConfig.setCustomerId(persistableBundle.getString("customerId"));
            enrollmentConfig.setEnterpriseId(persistableBundle.getString("enterpriseId"));
            enrollmentConfig.setEnterpriseToken(persistableBundle.getString("enterpriseToken"));
            enrollmentConfig.setUserId(persistableBundle.getString("userId"));
            PreferenceStore.saveRegistrationParameters(this, enrollmentConfig, true);
            app.common.EnrollmentConfig serverSettings = new app.common.EnrollmentConfig();
            serverSettings.setCustomerId(enrollmentConfig.getCustomerId());
            serverSettings.setPrivacyLocationTracking(persistableBundle.getBoolean("useLocationTracking"));
            serverSettings.setCustomerName(persistableBundle.getString("customerName"));
            serverSettings.setCustomerLogoUrl(persistableBundle.getString("logotypeUrl"));
            PreferenceStore.saveEnrollmentSettings(this, serverSettings, true);
            // These identifiers come from the extras, not from the device, and are stored under
            // this preference file name exactly as spelled, which any reader must match.
            getSharedPreferences("uniqueueIdentifiers", Context.MODE_PRIVATE).edit().putString("androidId", persistableBundle.getString("androidId")).putString("serialNumber", persistableBundle.getString("serialNumber")).putString("imei", persistableBundle.getString("imei")).apply();
        }
        this.accountSetupListener = new AccountSetupCallback() {
            @Override
            public void onFailure(AccountSetupCallback.AccountSetupError accountSetupError, Throwable cause) {
                EmmSetupActivity.this.onSetupResult(new AccountResult(false, accountSetupError.toString(), null));
            }

            @Override
            public void onAccountAuthenticated(EnterpriseUserInfo accountInfo) {
                EmmSetupActivity.this.onSetupResult(new AccountResult(true, null, accountInfo.getEmail()));
            }
        };
        // Uses this app's admin receiver component; authentication results come back through
        // accountSetupListener.
        this.accountSetup = EnterpriseAccountSetup.create(this, PolicyAdminReceiver.getComponentName(this), this.accountSetupListener);
        this.viewModel = new ViewModelProvider(this).get(ProvisioningViewModel.class);
        this.statusView = (TextView) findViewById(ViewIds.statusText);
        // Policies are applied before any network step, so they are in place even if a later step
        // fails.
        applyDevicePolicies(this);
        // Knox devices reach the DPC support download through licenseReceiver, and other devices
        // start it right away; both then continue in statusObserver.
        if (DeviceInfo.isKnoxSupported()) {
            this.statusView.setText(StringIds.activatingLicense);
            new ViewModelProvider(this).get(RemoteJsonViewModel.class).loadJson().observe(this, this.licenseObserver);
            return;
        }
        this.viewModel.startDpcSupportDownload().observe(this, this.statusObserver);
    }

    @Override
    protected void onDestroy() {
        // Stays null unless registerAccount ran; unregistering here also covers a device ID that
        // never appeared before the activity ends.
        if (this.deviceIdObserver != null) {
            getApplication().getContentResolver().unregisterContentObserver(this.deviceIdObserver);
        }
        super.onDestroy();
    }

    /**
     * Sets restrictions, naming and permission grants through DevicePolicyManager, choosing each
     * call by owner mode and API level.
     */
    private void applyDevicePolicies(Context context) {
        DevicePolicyManager devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
        ComponentName componentName = PolicyAdminReceiver.getComponentName(context);
        // The unknown-sources and debugging restrictions are set only as device owner; a profile
        // owner skips them.
        if (DevicePolicyUtils.isDeviceOwner(context, devicePolicyManager)) {
            devicePolicyManager.addUserRestriction(componentName, "no_install_unknown_sources");
            devicePolicyManager.addUserRestriction(componentName, "no_debugging_features");
        }
        app.common.EnrollmentConfig serverSettings = this.viewModel.getServerSettings();
        // A device owner sets the organization name only on API 26 or higher, while a profile
        // owner sets it without a version check.
        if ((Build.VERSION.SDK_INT >= 26 && DevicePolicyUtils.isDeviceOwner(context, devicePolicyManager)) || DevicePolicyUtils.isProfileOwner(context, devicePolicyManager)) {
            devicePolicyManager.setOrganizationName(componentName, serverSettings.getCustomerName());
        }
        // The profile name is set in every owner mode, from the same customer name.
        devicePolicyManager.setProfileName(componentName, serverSettings.getCustomerName());
        if (DevicePolicyUtils.isProfileOwner(context, devicePolicyManager)) {
            devicePolicyManager.setProfileEnabled(componentName);
        }
        new RestrictionsProxyInstaller(context, componentName).enable();
        String packageName = context.getPackageName();
        // Fine location is granted silently only as device owner with tracking on and no prompt
        // requested. With a prompt, the grant happens later in onDialogButtonClick, and only if
        // the user approves.
        if (DevicePolicyUtils.isDeviceOwner(context, devicePolicyManager) && serverSettings.isPrivacyLocationTracking() && !serverSettings.isPrivacyLocationPrompt()) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.ACCESS_FINE_LOCATION", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
        // This grant and the next run in every mode. The version checks below match the API levels
        // where READ_PHONE_NUMBERS (26), BLUETOOTH_CONNECT (31) and POST_NOTIFICATIONS (33) exist
        // as runtime permissions.
        devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.READ_PHONE_STATE", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.GET_ACCOUNTS", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        if (Build.VERSION.SDK_INT >= 26) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.READ_PHONE_NUMBERS", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.BLUETOOTH_CONNECT", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.POST_NOTIFICATIONS", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    /**
     * Adds a managed work account using the token that checkEnterpriseAccount passes in. The
     * device-ID observer is registered first, on the main looper, so onChange runs on the UI
     * thread and catches changes made while the account is added. Both callbacks end in
     * onSetupResult. Only the failure callback unregisters the observer here; otherwise it stays
     * until the ID appears or onDestroy runs.
     */
    public void registerAccount(String userToken) {
        Uri gservicesUri = Uri.parse("content://com.google.android.gsf.gservices");
        Handler handler = new Handler(Looper.getMainLooper());
        this.deviceIdObserver = new DeviceIdObserver(handler);
        // notifyForDescendants is false, so only changes reported for this exact URI trigger
        // onChange.
        getApplication().getContentResolver().registerContentObserver(gservicesUri, false, this.deviceIdObserver);
        new DpcSupportClient(getApplication(), PolicyAdminReceiver.getComponentName(getApplication())).addAndroidForWorkAccount(userToken, new AddAccountCallback() {
            @Override
            public void onAccountAdded(Account account, String accountRemovalToken) {
                // Stops the user from adding or removing accounts of type com.google.work, then
                // reports success with the account name.
                EmmSetupActivity.this.getSystemService(DevicePolicyManager.class).setAccountManagementDisabled(PolicyAdminReceiver.getComponentName(EmmSetupActivity.this.getApplication()), "com.google.work", true);
                EmmSetupActivity.this.onSetupResult(new AccountResult(true, null, account.name));
            }

            @Override
            public void onFailure(AddAccountCallback.AddAccountError addAccountError) {
                if (EmmSetupActivity.this.getDeviceIdObserver() != null) {
                    EmmSetupActivity.this.getApplication().getContentResolver().unregisterContentObserver(EmmSetupActivity.this.getDeviceIdObserver());
                }
                EmmSetupActivity.this.onSetupResult(new AccountResult(false, addAccountError.toString(), null));
            }
        });
    }

    /**
     * The outcome arrives asynchronously in accountSetupListener, not as a return value.
     */
    public void setupEnterpriseAccount(String token) {
        this.accountSetup.startEnterpriseAuth(token);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            waitForCheckIn();
        }
    }

    /**
     * Receives the result of both account paths. On success, a device owner on Knox may get extra
     * Knox settings before the location step. On failure, a non-cancelable enterpriseAccountError
     * dialog appears, and its positive button runs checkEnterpriseAccount again.
     */
    private void onSetupResult(AccountResult accountResult) {
        this.statusView.setText("");
        if (accountResult.success) {
            DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(this);
            if (DevicePolicyUtils.isDeviceOwner(this, devicePolicyManager) && DeviceInfo.isKnoxSupported()) {
                EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(this);
                // Gated by KnoxHelper.isApiAtLeast: the home shortcut at 11 and the
                // battery-optimization allowlist at 20.
                if (KnoxHelper.isApiAtLeast(11)) {
                    KnoxHelper.ensureHomeShortcut(this, enterpriseDeviceManager);
                }
                if (KnoxHelper.isApiAtLeast(20)) {
                    ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
                    AppIdentity appIdentity = new AppIdentity(getPackageName(), null);
                    // Any exception from the allowlist call is ignored, so enrollment still
                    // reaches the location step.
                    try {
                        applicationPolicy.addPackageToBatteryOptimizationWhiteList(appIdentity);
                    } catch (Exception unused) {
                    }
                }
            }
            app.common.EnrollmentConfig serverSettings = this.viewModel.getServerSettings();
            // Location step, repeated in checkEnterpriseAccount. A device owner with tracking on
            // either asks the user first through LocationTrackingDialog or checks location
            // settings directly. All other cases go straight to check-in.
            if (DevicePolicyUtils.isDeviceOwner(this, devicePolicyManager) && serverSettings.isPrivacyLocationTracking()) {
                if (serverSettings.isPrivacyLocationPrompt()) {
                    LocationTrackingDialogFragment.newInstance(serverSettings.getCustomerName()).show(getSupportFragmentManager(), "LocationTrackingDialog");
                } else {
                    checkLocationSettings();
                }
            } else {
                waitForCheckIn();
            }
        } else {
            DialogFragment dialog = ConfirmDialogFragment.newInstance("enterpriseAccountError", null);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), ConfirmDialogFragment.dialogId);
        }
    }

    /**
     * Every outcome ends in waitForCheckIn. Play services being unavailable, settings already
     * satisfied, an unresolvable failure or a failed resolution launch go there directly, and a
     * resolvable failure goes there through onActivityResult.
     */
    private void checkLocationSettings() {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (availability == ConnectionResult.SUCCESS) {
            // A request with a 100 ms interval, used only to ask whether the current location
            // settings would satisfy it.
            LocationRequest request = new LocationRequest.Builder(100L).build();
            LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();
            settingsBuilder.addLocationRequest(request);
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(settingsBuilder.build());
            // Listeners are tied to the activity, so the Task removes them when the activity
            // stops.
            task.addOnFailureListener(this, exc -> {
                if (exc instanceof ResolvableApiException) {
                    try {
                        // Result arrives in onActivityResult with request code 1
                        ((ResolvableApiException) exc).startResolutionForResult(EmmSetupActivity.this, 1);
                        return;
                    } catch (IntentSender.SendIntentException unused) {
                    }
                }
                EmmSetupActivity.this.waitForCheckIn();
            });
            task.addOnSuccessListener(this, response -> EmmSetupActivity.this.waitForCheckIn());
            return;
        }
        waitForCheckIn();
    }

    /**
     * Called from the location step, onActivityResult and the checkInError retry. Each call
     * observes the LiveData returned by startEnrollment with checkInObserver.
     */
    public void waitForCheckIn() {
        this.viewModel.startEnrollment().observe(this, this.checkInObserver);
    }

    /**
     * Asks the view model for the device status. Success with a non-empty value uses that value as
     * the user token for registerAccount, and success without one skips account creation and takes
     * the location step. Failure shows the playServicesUpdateError dialog, so its positive button
     * restarts the download.
     */
    private void checkEnterpriseAccount() {
        this.viewModel.checkDeviceStatus().observe(this, accountResult -> {
            if (accountResult.success) {
                if (!TextUtils.isEmpty(accountResult.value)) {
                    this.statusView.setText(StringIds.addingWorkAccount);
                    registerAccount(accountResult.value);
                    return;
                }
                app.common.EnrollmentConfig serverSettings = this.viewModel.getServerSettings();
                if (DevicePolicyUtils.isDeviceOwner(this) && serverSettings.isPrivacyLocationTracking()) {
                    if (serverSettings.isPrivacyLocationPrompt()) {
                        LocationTrackingDialogFragment.newInstance(serverSettings.getCustomerName()).show(getSupportFragmentManager(), "LocationTrackingDialog");
                        return;
                    } else {
                        checkLocationSettings();
                        return;
                    }
                } else {
                    waitForCheckIn();
                    return;
                }
            }
            DialogFragment dialog = ConfirmDialogFragment.newInstance("playServicesUpdateError", null);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), ConfirmDialogFragment.dialogId);
        });
    }

    // A button value of -1 is the positive button
    @Override
    public void onDialogButtonClick(String dialogTag, int button) {
        if ("LocationTrackingDialog".equals(dialogTag)) {
            // Any button other than positive, such as negative or neutral, counts as declined.
            boolean approved = DialogInterface.BUTTON_POSITIVE == button;
            // Records that the prompt was shown, and its answer, before any grant is tried, so the
            // choice is stored even if the grant fails.
            getSharedPreferences("SystemState", Context.MODE_PRIVATE).edit().putBoolean("locationPermissionDialogShown", true).putBoolean("locationTrackingApproved", approved).apply();
            PreferenceStore.saveEnrollmentSettings(this, PreferenceStore.loadEnrollmentSettings(this), true);
            // grantPermission is tried only after approval; if it returns false, the location
            // settings check is skipped and check-in starts directly.
            if (!approved || !PermissionHelper.grantPermission(this, "android.permission.ACCESS_FINE_LOCATION", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                waitForCheckIn();
            } else {
                checkLocationSettings();
            }
        } else if (SimpleDialogFragment.dialogId.equals(dialogTag)) {
            provisionDevice();
        } else if ("playServicesUpdateError".equals(dialogTag)) {
            if (DialogInterface.BUTTON_POSITIVE == button) {
                this.viewModel.startDpcSupportDownload().observe(this, this.statusObserver);
            } else {
                provisionDevice();
            }
        } else if ("enterpriseAccountError".equals(dialogTag)) {
            if (DialogInterface.BUTTON_POSITIVE == button) {
                checkEnterpriseAccount();
            } else {
                provisionDevice();
            }
        } else if ("checkInError".equals(dialogTag)) {
            if (DialogInterface.BUTTON_POSITIVE == button) {
                waitForCheckIn();
            } else {
                provisionDevice();
            }
        }
    }

    /**
     * Fallback when the user cancels setup or declines a retry. As profile owner it ends with
     * RESULT_CANCELED. Otherwise it calls PolicyUtils.wipeDevice2, ignores any exception from it
     * and leaves the activity open.
     */
    private void provisionDevice() {
        DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(this);
        if (DevicePolicyUtils.isProfileOwner(this, devicePolicyManager)) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            try {
                PolicyUtils.wipeDevice2(this, devicePolicyManager);
            } catch (Exception unused) {
            }
        }
    }
}
