/*
 * Enrolls the device through the legacy device-admin path. It gets device-admin activation,
 * fetches and activates a Knox license where Knox is supported, applies Knox policies and a
 * reset-password token, then settles location-tracking consent and runtime permissions before
 * completeSetup marks enrollment done and schedules background work. Control moves through
 * activity-result launchers, LiveData observers and a broadcast receiver: onCreate or
 * requestDeviceAdmin, then adminLauncher, observeLicenseState, keyObserver, licenseStatusReceiver,
 * handleLicenseStatus and optionally unlockLauncher. Each chain ends in the consent dialog, a
 * permission request, a location-settings check or completeSetup. The view model, pendingToken and
 * the "SystemState" preferences are shared across these steps.
 */
package com.welnera.mdm.ui;

import app.config.DevicePolicyUtils;

import app.common.CommonUtils;
import app.common.CryptoUtils;
import app.common.DeviceInfo;
import app.common.EnrollmentConfig;
import app.common.KnoxHelper;
import app.common.LegacyGcmHelper;
import app.common.NotificationHelper;
import app.common.PermissionHelper;
import app.common.PreferenceStore;
import app.common.ProvisioningHelper;
import app.common.WorkScheduler;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.ui.DialogActionListener;
import app.ui.LocationTrackingDialogFragment;
import app.ui.SimpleDialogFragment;

import provisioning.viewmodel.ProvisioningViewModel;
import provisioning.viewmodel.RemoteJsonViewModel;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.receivers.DirectBootReceiver;
import com.welnera.mdm.work.CheckinWorker;
import com.welnera.mdm.work.KnoxPasswordTokenWorker;
import com.welnera.mdm.work.PermissionGrantStateWorker;
import com.welnera.mdm.work.UnlockTokenWorker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LegacyEmmSetupActivity extends AppCompatActivity implements DialogActionListener
{
    private final String logTag = LegacyEmmSetupActivity.class.getSimpleName();
    /**
     * Base64 form of the reset-password token, kept across the confirm-credential screen.
     * handleLicenseStatus sets it just before launching unlockLauncher, and that launcher's
     * callback reads it, so it stays null whenever that screen was never launched.
     */
    private String pendingToken;
    /**
     * Created in onCreate; the launcher callbacks, observers and completeSetup read settings from
     * it or call setDone and clearEnrollmentData on it, so they depend on onCreate having run
     * first.
     */
    private ProvisioningViewModel viewModel;
    private TextView statusView;

    /**
     * Launchers are registered in field initializers because registration must happen before the
     * activity is started. This one runs after the confirm-credential screen: a confirmed
     * credential with a stored token enqueues the unlock-token work, and the flow then continues
     * whatever the result code was.
     */
    final ActivityResultLauncher<Intent> unlockLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && this.getPendingToken() != null)
                {
                    UnlockTokenWorker.enqueueUnlockToken(this, this.getPendingToken());
                }
                // A device owner skips both the API-level and the runtime-permission checks.
                // Tracking with prompt shows the consent dialog, tracking without prompt goes
                // straight to the location-settings check, and no tracking completes setup.
                if (DevicePolicyUtils.isDeviceOwner(this))
                {
                    EnrollmentConfig config = this.viewModel.getServerSettings();
                    if (config.isPrivacyLocationTracking())
                    {
                        if (config.isPrivacyLocationPrompt())
                        {
                            LocationTrackingDialogFragment.newInstance(config.getCustomerName())
                                    .show(this.getSupportFragmentManager(), "LocationTrackingDialog");
                        }
                        else
                        {
                            this.checkLocationSettings();
                        }
                    }
                    else
                    {
                        this.completeSetup(this);
                    }
                    // Returns so that the non-owner decision below does not run a second time.
                    return;
                }
                EnrollmentConfig config = this.viewModel.getServerSettings();
                // This is the same decision table used in onCreate and adminLauncher. On API 28
                // with tracking on, prompt off and both FINE_LOCATION and READ_PHONE_STATE
                // granted, it checks location settings. On API 31 with tracking on, it skips this
                // branch; hasRequiredPermissions returns true and setup completes.
                if (Build.VERSION.SDK_INT <= 29 && config.isPrivacyLocationTracking())
                {
                    if (config.isPrivacyLocationPrompt())
                    {
                        LocationTrackingDialogFragment.newInstance(config.getCustomerName())
                                .show(this.getSupportFragmentManager(), "LocationTrackingDialog");
                    }
                    else if (this.hasRequiredPermissions(this, config.isPrivacyLocationTracking()))
                    {
                        this.checkLocationSettings();
                    }
                    else
                    {
                        this.requestRuntimePermissions(config.isPrivacyLocationTracking());
                    }
                }
                else if (this.hasRequiredPermissions(this, config.isPrivacyLocationTracking()))
                {
                    this.completeSetup(this);
                }
                else
                {
                    this.requestRuntimePermissions(config.isPrivacyLocationTracking());
                }
            });
    /**
     * Receives a map from each requested permission to whether it was granted. A refusal is only
     * recorded as denied when the system would not show a rationale, which after a refusal usually
     * means the system will no longer prompt for it.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            granted -> {
                ArrayList<String> denied = new ArrayList<>();
                ArrayList<String> approved = new ArrayList<>();
                for (Map.Entry<String, Boolean> entry : granted.entrySet()) {
                    if (entry.getValue()) {
                        approved.add(entry.getKey());
                        continue;
                    }
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) continue;
                    denied.add(entry.getKey());
                }
                if (!denied.isEmpty()) {
                    // Writes a fresh copy of the denied list under "deniedPermissons", replacing
                    // whatever set was stored there before.
                    SharedPreferences prefs = this.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
                    prefs.edit().putStringSet("deniedPermissons", new HashSet<>(denied)).apply();
                }
                // Only a granted ACCESS_FINE_LOCATION leads on to the location-settings check. Any
                // other outcome completes setup, including an empty result map.
                if (approved.contains("android.permission.ACCESS_FINE_LOCATION")) {
                    checkLocationSettings();
                } else {
                    completeSetup(this);
                }
            });

    /**
     * The result code is ignored here and activation is read again from isDeviceAdminActive. With
     * Knox, an active admin shows the license status and starts the key fetch, while an inactive
     * one clears the enrollment data and stops this chain.
     */
    private final ActivityResultLauncher<Intent> adminLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (DeviceInfo.isKnoxSupported())
                {
                    if (DevicePolicyUtils.isDeviceAdminActive(this.getApplicationContext()))
                    {
                        this.statusView.setText(StringIds.activatingLicense);
                        this.observeLicenseState();
                        return;
                    }
                    this.viewModel.clearEnrollmentData();
                    return;
                }
                Context appContext = this.getApplicationContext();
                // Without Knox, a refused activation only posts a policy alert notification, and
                // setup carries on to the permission steps anyway.
                if (!DevicePolicyUtils.isDeviceAdminActive(appContext))
                {
                    NotificationHelper.showPolicyAlert(appContext, this.getString(StringIds.adminRequiredTitle), this.getString(StringIds.adminRequiredMessage));
                }
                EnrollmentConfig config = this.viewModel.getServerSettings();
                if (Build.VERSION.SDK_INT <= 29 && config.isPrivacyLocationTracking())
                {
                    if (config.isPrivacyLocationPrompt())
                    {
                        LocationTrackingDialogFragment.newInstance(config.getCustomerName())
                                .show(this.getSupportFragmentManager(), "LocationTrackingDialog");
                    }
                    else if (this.hasRequiredPermissions(appContext, config.isPrivacyLocationTracking()))
                    {
                        this.checkLocationSettings();
                    }
                    else
                    {
                        this.requestRuntimePermissions(config.isPrivacyLocationTracking());
                    }
                }
                else if (this.hasRequiredPermissions(appContext, config.isPrivacyLocationTracking()))
                {
                    this.completeSetup(this);
                }
                else
                {
                    this.requestRuntimePermissions(config.isPrivacyLocationTracking());
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Edge-to-edge is enabled before super.onCreate. The insets listener then pads the root
        // view by the system-bar insets so content is not drawn under the bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityLegacyEmmSetup);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.rootView), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        CommonUtils.setLightStatusBars(this);
        this.statusView = findViewById(ViewIds.statusText);
        // This callback is always enabled and its handler is empty, so back presses are consumed
        // and cannot leave the setup screen.
        this.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { }
        });
        this.viewModel = new ViewModelProvider(this).get(ProvisioningViewModel.class);
        // Setup only starts on first creation. On recreation, results from launches already in
        // flight come back through the registered launcher callbacks instead.
        if (savedInstanceState == null)
        {
            // If the admin is already active, Knox devices go straight to fetching the license and
            // other devices run the permission and location decision. Otherwise the device-admin
            // request is shown first.
            if (DevicePolicyUtils.isDeviceAdminActive(this))
            {
                if (DeviceInfo.isKnoxSupported())
                {
                    // SAMSUNG DEVICE WITH SUPPORTED KNOX VERSION
                    this.observeLicenseState();
                }
                else
                {
                    EnrollmentConfig enrollmentSettings = this.viewModel.getServerSettings();
                    if (Build.VERSION.SDK_INT <= 29 && enrollmentSettings.isPrivacyLocationTracking()) {
                        // DEVICE WITHOUT KNOX SUPPORT, WITH LOCATION TRACKING
                        if (enrollmentSettings.isPrivacyLocationPrompt()) {
                            LocationTrackingDialogFragment.newInstance(enrollmentSettings.getCustomerName())
                                    .show(this.getSupportFragmentManager(), "LocationTrackingDialog");
                        } else if (this.hasRequiredPermissions(this, enrollmentSettings.isPrivacyLocationTracking())) {
                            this.checkLocationSettings();
                        } else {
                            this.requestRuntimePermissions(enrollmentSettings.isPrivacyLocationTracking());
                        }
                    } else if (this.hasRequiredPermissions(this, enrollmentSettings.isPrivacyLocationTracking())) {
                        this.completeSetup(this);
                    } else {
                        this.requestRuntimePermissions(enrollmentSettings.isPrivacyLocationTracking());
                    }
                }
            }
            else
            {
                this.requestDeviceAdmin();
            }
        }
    }

    public String getPendingToken()
    {
        return this.pendingToken;
    }

    @Override
    public void onDialogButtonClick(String fragmentTag, int button)
    {
        // Only the location consent dialog is handled here; callbacks carrying any other tag are
        // ignored.
        if ("LocationTrackingDialog".equals(fragmentTag))
        {
            Context appContext = this.getApplicationContext();
            // Any button other than BUTTON_POSITIVE, such as negative or neutral, counts as
            // refusing tracking.
            boolean isApprove = (DialogInterface.BUTTON_POSITIVE == button);
            SharedPreferences systemState = appContext.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
            systemState.edit()
                    .putBoolean("locationPermissionDialogShown", true)
                    .putBoolean("locationTrackingApproved", isApprove)
                    .apply();
            // Reloads the enrollment settings and saves them back with the extra true argument
            // after the consent flags have been written.
            EnrollmentConfig config = PreferenceStore.loadEnrollmentSettings(appContext);
            PreferenceStore.saveEnrollmentSettings(appContext, config, true);
            // Approval tries three things in turn: the permission is already held, or it is
            // granted through policy control with a successful grant, or the required set already
            // holds. On API 30–32 with tracking, hasRequiredPermissions returns true, so setup
            // completes without location.
            if (isApprove) {
                if (PermissionHelper.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION")) {
                    this.checkLocationSettings();
                } else if (PermissionHelper.canControlPermissions(appContext) && PermissionHelper.grantPermission(appContext, "android.permission.ACCESS_FINE_LOCATION", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                    this.checkLocationSettings();
                } else if (this.hasRequiredPermissions(appContext, true)) {
                    this.completeSetup(this);
                } else {
                    this.requestRuntimePermissions(true);
                }
            } else {
                // Denying so revoke permission if possible and mark the permission as denied
                if (PermissionHelper.canControlPermissions(appContext)) {
                    if (PermissionHelper.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION")) {
                        // The revoke runs later as queued work, and setup completes without
                        // waiting for it.
                        PermissionGrantStateWorker.enqueue(appContext, appContext.getPackageName(), "android.permission.ACCESS_FINE_LOCATION", DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                    }
                    // If not granted we don't need to do anything
                    this.completeSetup(this);
                } else if (this.hasRequiredPermissions(appContext, false)) {
                    // Already has the required default permissions
                    this.completeSetup(this);
                } else {
                    // Runtime permission request but not for location (that has already been denied)
                    this.requestRuntimePermissions(false);
                }
            }
        }
    }

    public void showErrorDialog(String title, String message, boolean showDebug)
    {
        // The dialog is not cancelable, so it can only be dismissed through its own buttons.
        DialogFragment dialog = ProvisioningActivity.ErrorDialogFragment.newInstance(title, message, showDebug);
        dialog.setCancelable(false);
        dialog.show(this.getSupportFragmentManager(), "ErrorDialog");
    }


    /**
     * Helper Methods
     */

    private void observeLicenseState()
    {
        // Observe license key data
        RemoteJsonViewModel viewModel = new ViewModelProvider(this).get(RemoteJsonViewModel.class);
        viewModel.loadJson().observe(this, this.keyObserver);
    }

    /**
     * The permissions required depend on the API level. On 33 and above only POST_NOTIFICATIONS is
     * needed, whatever the flag. On 30–32 nothing is needed. On 29 FINE_LOCATION is needed only
     * with tracking. Below 29 READ_PHONE_STATE is needed, plus FINE_LOCATION with tracking.
     */
    private boolean hasRequiredPermissions(Context appContext, boolean enableLocationTracking)
    {
        int buildVersion = Build.VERSION.SDK_INT;
        if (buildVersion >= 33)
        {
            // NOTIFICATION PERMISSIONS
            return ContextCompat.checkSelfPermission(appContext, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        }
        else if (buildVersion > 29)
        {
            // No extra permission requried
            return true;
        }
        else if (buildVersion == 29)
        {
            // LOCATION PERMISSION
            if (enableLocationTracking)
            {
                return ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            }
            return true;
        }
        else if (enableLocationTracking)
        {
            // LOCATION + PHONESTATE PERMISSION
            return ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(appContext, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
        }

        // PHONESTATE PERMISSION
        return ContextCompat.checkSelfPermission(appContext, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    private void checkLocationSettings()
    {
        // Without Play services the settings check is skipped and setup completes at once.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
        {
            // Any emission of the enrollment timeout also completes setup, independently of the
            // settings check below.
            viewModel.getEnrollmentTimeout().observe(this, this.voidObserver);

            // Builds a request with a 100 ms interval, used only to ask whether current location
            // settings can satisfy it.
            LocationRequest locationRequest = new LocationRequest.Builder(100L).build();
            LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();
            settingsBuilder.addLocationRequest(locationRequest);

            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(settingsBuilder.build());
            // A resolvable failure opens the system resolution dialog with request code 3 and does
            // not complete setup here. Other failures, or a resolution that cannot be started,
            // complete setup.
            task.addOnFailureListener(this, (exception) -> {
                if (exception instanceof ResolvableApiException)
                {
                    try
                    {
                        ((ResolvableApiException) exception).startResolutionForResult(this, 3);
                        return;
                    }
                    catch (IntentSender.SendIntentException sendException)
                    {
                        // Resolution could not be started; continue with setup
                    }
                }
                completeSetup(this);
            });
            task.addOnSuccessListener(this, (locationResponse) -> completeSetup(this));
        }
        else
        {
            this.completeSetup(this);
        }
    }

    /**
     * Called by licenseStatusReceiver with the license broadcast. On success it applies Knox
     * policies gated by KnoxHelper.isApiAtLeast levels 20, 11 and 27, broadcasts success, and then
     * runs the permission decision. On failure it shows an error and broadcasts failure.
     */
    public void handleLicenseStatus(Intent intent)
    {
        if (KnoxHelper.isLicenseSuccess(intent))
        {
            Context appContext = this.getApplicationContext();
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
            EnrollmentConfig config = PreferenceStore.loadEnrollmentSettings(appContext);
            final int MIN_BATTERY_OPTIMS_API = 20;
            if (KnoxHelper.isApiAtLeast(MIN_BATTERY_OPTIMS_API))
            {
                ApplicationPolicy appPolicy = edm.getApplicationPolicy();
                AppIdentity appId = new AppIdentity(appContext.getPackageName(), null);
                try
                {
                    appPolicy.addPackageToBatteryOptimizationWhiteList(appId);
                }
                catch (Exception e)
                {
                    Log.e(this.logTag, "Failed to add package to battery optimization whitelist");
                }
            }

            final int MIN_API = 11;
            if (KnoxHelper.isApiAtLeast(MIN_API))
            {
                KnoxHelper.ensureHomeShortcut(appContext, edm);
            }

            // When the settings do not allow the user to unenroll, the admin is made
            // non-removable.
            if (!config.isEnrollAllowUserUnenroll())
            {
                // FORCED ENROLLMENT
                edm.setAdminRemovable(false);
            }

            KnoxHelper.broadcastEnrollment(appContext, true, null);

            final int MIN_PASSWORD_TOKEN_API = 27;
            if (KnoxHelper.isApiAtLeast(MIN_PASSWORD_TOKEN_API))
            {
                // RESET PASSWORD TOKEN
                byte[] token = CryptoUtils.generateRandomBytes();
                ComponentName admin = PolicyAdminReceiver.getComponentName(appContext);
                try
                {
                    boolean success = edm.getBasePasswordPolicy().setResetPasswordToken(admin, token);
                    if (success)
                    {
                        // KeyguardManager returns no confirm intent when the device has no secure
                        // lock screen; in that case the token is handed to queued work and the
                        // flow continues.
                        KeyguardManager km = (KeyguardManager) appContext.getSystemService("keyguard");
                        if (km  != null)
                        {
                            Intent confirmIntent = km.createConfirmDeviceCredentialIntent(appContext.getString(StringIds.confirmCredentialTitle), appContext.getString(StringIds.confirmCredentialDescription));
                            String tokenString = Base64.encodeToString(token, Base64.DEFAULT);
                            if (confirmIntent != null)
                            {
                                this.setPendingToken(tokenString);
                                this.unlockLauncher.launch(confirmIntent);
                                return;
                            }
                            else
                            {
                                UnlockTokenWorker.enqueueUnlockToken(appContext, tokenString);
                            }
                        }
                    }
                }
                catch (SecurityException exception)
                {
                    // A SecurityException retries through KnoxPasswordTokenWorker after 10
                    // seconds. KEEP leaves an already queued attempt in place instead of adding a
                    // duplicate.
                    OneTimeWorkRequest unlockRequest = new OneTimeWorkRequest.Builder(KnoxPasswordTokenWorker.class)
                            .setInitialDelay(10L, TimeUnit.SECONDS)
                            .build();
                    WorkManager.getInstance(appContext)
                            .enqueueUniqueWork("knoxPasswordTokenWorker", ExistingWorkPolicy.KEEP, unlockRequest);
                }
                catch (Exception e)
                {
                    // Falls back to the exception's class name when it carries no message, so
                    // something is always logged.
                    String errorMessage = (e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage();
                    Log.e(this.logTag, errorMessage);
                }
            }

            // This is true when permissions already hold or the Knox grant reported success;
            // otherwise the runtime permission dialog is requested below.
            boolean runtimePermissionsPresent = false;
            if (Build.VERSION.SDK_INT <= 29 && config.isPrivacyLocationTracking())
            {
                if (config.isPrivacyLocationPrompt())
                {
                    LocationTrackingDialogFragment.newInstance(config.getCustomerName())
                            .show(this.getSupportFragmentManager(), "LocationTrackingDialog");
                    // Returns so that no permission request competes with the open consent dialog;
                    // the dialog callback continues the flow.
                    return;
                }
                else if (this.hasRequiredPermissions(appContext, config.isPrivacyLocationTracking()))
                {
                    runtimePermissionsPresent = true;
                    this.checkLocationSettings();
                }
                else
                {
                    runtimePermissionsPresent = this.grantRuntimePermissions(appContext, edm, config.isPrivacyLocationTracking());
                }
            }
            else if (this.hasRequiredPermissions(appContext, config.isPrivacyLocationTracking()))
            {
                runtimePermissionsPresent = true;
                this.completeSetup(this);
            }
            else
            {
                runtimePermissionsPresent = this.grantRuntimePermissions(appContext, edm, config.isPrivacyLocationTracking());
            }

            if (!runtimePermissionsPresent)
            {
                this.requestRuntimePermissions(config.isPrivacyLocationTracking());
            }
        }
        else
        {
            // ACTIVATION FAILED
            String errorMessage = null;
            int errorCode = 0;

            // The error code is read from the extra that matches the broadcast's action, and
            // defaults to 0 when the extra is absent.
            if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(intent.getAction()))
            {
                errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0);
            }
            else
            {
                errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
            }

            // Some errors abort standard error handling
            if (KnoxHelper.needsSpecialHandling(errorCode))
            {
                // Codes that need special handling clear the enrollment data and show no dialog
                // and send no failure broadcast.
                viewModel.clearEnrollmentData();
                return;
            }

            Context context = this.getApplicationContext();
            errorMessage = KnoxHelper.getErrorMessage(context, errorCode);
            // Enrollment data is cleared only for codes reported as non-license errors. The error
            // dialog and the failure broadcast follow in both cases.
            if (KnoxHelper.isNotLicenseError(errorCode))
            {
                viewModel.clearEnrollmentData();
            }
            this.showErrorDialog(this.getString(StringIds.licenseErrorTitle), errorMessage, false);
            KnoxHelper.broadcastEnrollment(this.getApplicationContext(), false, "Failed to activate ELM license key.");
        }
    }

    /**
     * Grants through Knox only on API 29 or lower with Knox API 19 or higher; otherwise it returns
     * false. FINE_LOCATION is added with tracking and READ_PHONE_STATE only below 29, so API 29
     * without tracking passes an empty list.
     */
    private boolean grantRuntimePermissions(Context appContext, EnterpriseDeviceManager edm, boolean enableLocationTracking)
    {
        int buildVersion = Build.VERSION.SDK_INT;
        if (buildVersion <= 29 && KnoxHelper.isApiAtLeast(19))
        {
            AppIdentity appId = new AppIdentity(appContext.getPackageName(), null);
            ApplicationPolicy appPolicy = edm.getApplicationPolicy();

            List<String> permissions = new ArrayList<>();
            // Legacy Android permissions
            if (enableLocationTracking)
            {
                permissions.add("android.permission.ACCESS_FINE_LOCATION");
            }
            if (buildVersion < 29)
            {
                permissions.add("android.permission.READ_PHONE_STATE");
            }
            try
            {
                // Counts as success only when applyRuntimePermissions returns 0; any exception
                // also counts as failure.
                return 0 == appPolicy.applyRuntimePermissions(appId, permissions, 1);
            }
            catch (Exception e)
            {
                Log.e(this.logTag, "Failed to grant runtime permissions");
                return false;
            }
        }
        return false;
    }

    /**
     * On API 29 without tracking, and on API 30–32, nothing is launched, so neither a permission
     * dialog nor a permissionLauncher callback follows.
     */
    public void requestRuntimePermissions(boolean enableLocationTracking)
    {
        int buildVersion = Build.VERSION.SDK_INT;
        if (buildVersion < 29)
        {
            // Legacy Android permissions
            String[] permissions = null;
            if (enableLocationTracking)
            {
                permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};
            }
            else
            {
                permissions = new String[]{"android.permission.READ_PHONE_STATE"};
            }
            this.permissionLauncher.launch(permissions);
        }
        else if (buildVersion == 29 && enableLocationTracking)
        {
            // LOCATION PERMISSION
            this.permissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION"});
        }
        else if (buildVersion >= 33)
        {
            // NOTIFICATION PERMISSIONS
            this.permissionLauncher.launch(new String[]{"android.permission.POST_NOTIFICATIONS"});
        }
    }

    /**
     * Getters/Setters
     */
    public void setPendingToken(String token)
    {
        this.pendingToken = token;
    }

    public void requestDeviceAdmin()
    {
        Context appContext = this.getApplicationContext();
        // Asks the system to activate PolicyAdminReceiver as device admin, with the explanation
        // string shown to the user; the outcome arrives in adminLauncher.
        Intent adminIntent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
        adminIntent.putExtra("android.app.extra.DEVICE_ADMIN", PolicyAdminReceiver.getComponentName(appContext));
        adminIntent.putExtra("android.app.extra.ADD_EXPLANATION", this.getString(StringIds.adminExplanation));
        this.adminLauncher.launch(adminIntent);
    }

    private void completeSetup(Activity activity)
    {
        // On API 24 and above the lock-task service is disabled first, and lock task is stopped
        // again near the end before the activity finishes.
        if (Build.VERSION.SDK_INT >= 24)
        {
            DirectBootReceiver.disableLockTaskService(activity);
        }

        // Records enrollment status 2 and the current version code, which is cast to int, then
        // marks the view model done before scheduling check-in, server commands, registration and
        // maintenance work.
        PreferenceStore.setEnrollmentStatus(activity, 2, true);
        PreferenceStore.setAppVersion(activity, (int) CommonUtils.getAppVersionCode(activity));
        this.viewModel.setDone(true);
        CheckinWorker.enqueueCheckin(activity);
        WorkScheduler.scheduleServerCommands(activity);
        LegacyGcmHelper.registerDevice(activity);
        WorkScheduler.scheduleSystemMaintenance(activity);
        ProvisioningHelper.stopLockTaskIfActive(activity);
        Context appContext = activity.getApplicationContext();
        Toast.makeText(appContext, StringIds.setupComplete, Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * It only reacts to KNOX_LICENSE_STATUS and unregisters itself before handling, so one such
     * broadcast is processed; a LICENSE_STATUS broadcast leaves it registered.
     */
    final BroadcastReceiver licenseStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String ACTION_KNOX_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
            if (ACTION_KNOX_LICENSE_STATUS.equals(intent.getAction()))
            {
                context.unregisterReceiver(this);
                LegacyEmmSetupActivity.this.handleLicenseStatus(intent);
            }
        }
    };

    /**
     * Completes setup on any emission, whatever the value; checkLocationSettings attaches it to
     * the enrollment timeout.
     */
    private final Observer<Void> voidObserver = (voidValue) -> completeSetup(this);

    /**
     * A null result schedules another license-key fetch after 10 seconds. Otherwise optString
     * yields an empty string for missing keys and the text "null" for JSON null, and both are
     * treated as having no key, which shows SimpleDialogFragment.
     */
    private final Observer<JSONObject> keyObserver = (jsonData) -> {
        if (jsonData != null)
        {
            Context appContext = this.getApplicationContext();
            String kpeKey = jsonData.optString("KPEKey");
            String compatibilityKey = jsonData.optString("CompatibilityKey");
            if (!TextUtils.isEmpty(kpeKey) && !"null".equals(kpeKey))
            {
                // CompatibilityKey is stored alongside the key even when it is empty.
                KnoxHelper.storeLicenseKey(appContext, "KPEKey", kpeKey);
                KnoxHelper.storeLicenseKey(appContext, "CompatibilityKey", compatibilityKey);

                final String ACTION_KNOX_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
                filter.addAction(ACTION_KNOX_LICENSE_STATUS);
                // The receiver is registered before activation starts so the status broadcast
                // cannot arrive before anything listens for it. It is exported so broadcasts sent
                // from other apps reach it.
                ContextCompat.registerReceiver(appContext, this.licenseStatusReceiver, filter, ContextCompat.RECEIVER_EXPORTED);

                KnoxEnterpriseLicenseManager.getInstance(appContext).activateLicense(kpeKey);
            }
            else
            {
                SimpleDialogFragment.newInstance().show(this.getSupportFragmentManager(), SimpleDialogFragment.dialogId);
            }
        }
        else
        {
            // RETRY LICENSE KEY TIMEOUT
            KnoxHelper.scheduleLicenseWork(this.getApplicationContext(), 10L, TimeUnit.SECONDS, "KPEKey");
        }
    };
}
