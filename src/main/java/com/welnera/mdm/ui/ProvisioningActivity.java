/*
 * Main provisioning screen. onCreate gets an EnrollmentConfig from a provisioning-complete intent,
 * from an auto-enroll intent, or from saved registration parameters when enrollment is already in
 * progress. It stores the config in the shared ViewModel and shows the e-mail entry or
 * provisioning fragment, or an error when no server is known. On each onResume for a device owner,
 * PolicyCheckTask allows this package to use lock task mode on a worker thread, then starts lock
 * task on the main thread. ErrorDialogFragment shows messages and can close the activity.
 */
package com.welnera.mdm.ui;

import resources.R;

import app.config.DevicePolicyUtils;

import app.ui.EmailEntryFragment;
import app.ui.Identifiable;

import app.common.CommonUtils;
import app.common.PreferenceStore;
import app.common.ProvisioningHelper;
import app.common.SetupWizardExtras;

import device.info.EnrollmentConfig;

import provisioning.viewmodel.ProvisioningViewModel;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.receivers.DirectBootReceiver;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

public class ProvisioningActivity extends AppCompatActivity implements Identifiable  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this); // Draw edge-to-edge.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provisioning);

        // Handle window insets for displaying content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.provisioning_main), (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        CommonUtils.setLightStatusBars(this);

        // On recreation the fragments and any error dialog are restored by the fragment manager,
        // so the config is not resolved again.
        if (savedInstanceState == null) {
            EnrollmentConfig deviceSettings = resolveProvisioningData(getIntent());
            // A null config, meaning no usable intent and no enrollment in progress, only shows
            // the e-mail entry form; the enrollment status is not changed.
            if (deviceSettings != null) {

                ProvisioningViewModel viewModel = new ViewModelProvider(this).get(ProvisioningViewModel.class);
                viewModel.setDeviceSettings(deviceSettings);

                // With no server URL and no sign-in required, there is nowhere to enroll. The
                // config is saved with status 0 and an error is shown over the e-mail form.
                if (deviceSettings.getServerUrl() == null && !deviceSettings.isSignInRequired()) {
                    // No server is associated with this device - fail right here and now
                    deviceSettings.setSignInRequired(false);
                    deviceSettings.setStatus(0);
                    PreferenceStore.saveRegistrationParameters(this, deviceSettings, true);

                    showWelcomeFragment();
                    // Passing false for closeOnExit means dismissing the error leaves the user on
                    // the e-mail form.
                    showErrorDialog(null, getString(R.string.error_no_server), false);
                } else {

                    // If "Require sign-in" is on, display email address input form

                    if (deviceSettings.isSignInRequired()) {
                        // Show the fragment to input email address
                        showWelcomeFragment();
                    } else {
                        // The provisioning fragment is shown only when sign-in is not required and
                        // the SSO flag is set. Every other combination shows the e-mail form.
                        if (deviceSettings.isSsoEnabled()) {
                            showEmmFragment();

                        } else {
                            // Default - show signin (email address) form
                            showWelcomeFragment();
                        }
                    }
                    // Set the enrollment status to 1 in progress.
                    PreferenceStore.setEnrollmentStatus(this,1, true);
                    // The lock task service in DirectBootReceiver is enabled only on API 24 (N)
                    // and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        DirectBootReceiver.enableLockTaskService(this);
                    }
                }
            } else {
                showWelcomeFragment();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs on every resume, not just the first. The task is queued only when this
        // app is device owner and ProvisioningHelper reports lock task is not already in effect.
        if (DevicePolicyUtils.isDeviceOwner(this)) {
            if (ProvisioningHelper.isLockTaskNotLocked(this)) {
                MdmApplication app = (MdmApplication)getApplicationContext();
                app.executorService.execute(new PolicyCheckTask(this));
            }
        }
    }

    /**
     * Keeps provisioning in front on a device owner: this app is allowed lock task mode and the
     * screen is locked to it, until setup completes (ProvisioningHelper.stopLockTaskIfActive).
     */
    private static class PolicyCheckTask implements Runnable {
        /**
         * A weak reference, so a queued task does not keep a destroyed activity in memory.
         */
        private final WeakReference<ProvisioningActivity> activityRef;

        PolicyCheckTask(ProvisioningActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            ProvisioningActivity activity = activityRef.get();
            if (activity == null) return;
            DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(activity);
            // setLockTaskPackages is called only when the package is not yet permitted. Without
            // this permission startLockTask would not pin the screen.
            if (!dpm.isLockTaskPermitted(activity.getPackageName())) {
                dpm.setLockTaskPackages(PolicyAdminReceiver.getComponentName(activity),
                        new String[] {activity.getPackageName()});
            }
            ((MdmApplication) activity.getApplication()).mainHandler.post(() -> {
                // The reference is checked again on the main thread, and a finishing activity is
                // skipped, so lock task never starts on a screen that is closing.
                ProvisioningActivity current = activityRef.get();
                if (current != null && !current.isFinishing()) {
                    current.startLockTask();
                }
            });
        }
    }

    /**
     * Returns null for any other action, or when the expected extras are missing, so the caller
     * can fall back to the e-mail form.
     */
    private EnrollmentConfig resolveProvisioningData(Intent intent) {
        // The provisioning-complete path reads the admin extras bundle. The bundle must be present
        // for any config to be produced.
        if ("com.welnera.mdm.PROVISIONING_COMPLETE".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                PersistableBundle adminExtras = (PersistableBundle)extras.getParcelable(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                if (adminExtras != null) {

                    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(this);
                    // For a device owner, the default app policy is applied before the bundle is
                    // parsed.
                    if (DevicePolicyUtils.isDeviceOwner(this, dpm)) {
                        ProvisioningHelper.applyDefaultAppPolicy(this, dpm);
                    }

                    EnrollmentConfig deviceSettings;
                    // Order matters here. A setup-wizard bundle wins, then a bundle carrying the
                    // "com.welnera.mdm.id" key, and anything else is read as the legacy format.
                    if (SetupWizardExtras.hasSetupWizardExtraBundle(adminExtras)) {
                        // A setup-wizard bundle yields an otherwise empty config with only the
                        // setup-wizard flag set.
                        deviceSettings = new EnrollmentConfig();
                        deviceSettings.setSetupWizard(true);
                    } else if (adminExtras.containsKey("com.welnera.mdm.id")) {
                        deviceSettings = ProvisioningHelper.fromMdmBundle(adminExtras);
                    } else {
                        deviceSettings = ProvisioningHelper.fromLegacyBundle(adminExtras);
                    }
                    // The parsed config is saved right away, with false as the flag, so the later
                    // in-progress branch can load it back.
                    PreferenceStore.saveRegistrationParameters(this, deviceSettings, false);
                    return deviceSettings;
                }
            }
        } else if ("com.welnera.mdm.AUTO_ENROLL".equals(intent.getAction()) ||
                1 == PreferenceStore.getEnrollmentStatus(this)) {
            // Used for an explicit auto-enroll intent, or when an earlier run left the enrollment
            // status at 1, which is in progress.
            return PreferenceStore.loadRegistrationParameters(this);
        }

        return null;
    }

    private void showEmmFragment() {
        ProvisioningFragment fragment = ProvisioningFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(getId(), fragment, ProvisioningFragment.TAG)
                .commit();
    }

    private void showWelcomeFragment() {
        EmailEntryFragment fragment = EmailEntryFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(getId(), fragment, EmailEntryFragment.TAG)
                .commit();
    }

    @Override
    public int getId() {
        return R.id.provisioning_container;
    }

    /**
     * Shown as non-cancelable, so the user can only leave through the OK button.
     */
    public void showErrorDialog(String title, String message, boolean closeOnExit) {
        DialogFragment fragment = ErrorDialogFragment.newInstance(title, message, closeOnExit);
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "ErrorDialog");
    }

    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * The values go into the fragment arguments, so they survive recreation, where constructor
         * fields would be lost.
         */
        public static ErrorDialogFragment newInstance(String title, String message, boolean closeOnExit) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putBoolean("closeOnExit", closeOnExit);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Missing arguments yield no title, a null message and no closing.
            String title = getArguments() != null ? getArguments().getString("title") : null;
            String message = getArguments() != null ? getArguments().getString("message") : null;
            boolean closeOnExit = getArguments() != null && getArguments().getBoolean("closeOnExit");

            final FragmentActivity activity = requireActivity();

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            if (title != null) {
                builder.setTitle(title);
            }

            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // closeOnExit decides whether OK also finishes the host activity or only dismisses
                // the dialog.
                if (closeOnExit) {
                    activity.finish();
                }
            });

            return builder.create();
        }
    }


}
