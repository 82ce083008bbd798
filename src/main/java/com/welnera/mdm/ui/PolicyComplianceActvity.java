/*
 * Entry screen for the device-policy compliance step of provisioning. It marks enrollment as in
 * progress and decides what to show next. If the admin extras say the user is already
 * authenticated, it launches EmmSetupActivity and passes that activity's result code back as its
 * own. Otherwise it reads the provisioning intent into the shared ProvisioningViewModel. It then
 * shows the e-mail entry fragment when no server URL is known, or the provisioning fragment when
 * one is.
 */
package com.welnera.mdm.ui;

import resources.R;

import app.ui.EmailEntryFragment;
import app.ui.Identifiable;

import app.common.CommonUtils;
import app.common.PreferenceStore;
import app.common.ProvisioningHelper;

import device.info.EnrollmentConfig;

import provisioning.viewmodel.ProvisioningViewModel;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

public class PolicyComplianceActvity extends AppCompatActivity implements Identifiable {

    /**
     * This must be registered while the activity is being constructed, before it reaches STARTED;
     * the callback copies the child's result code and closes this screen.
     */
    private final ActivityResultLauncher<Intent> resultLauncher;

    public PolicyComplianceActvity() {
        resultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        (ActivityResult result) -> {
                            this.setResult(result.getResultCode());
                            this.finish();
                        });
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

    /**
     * The container id, also used by the Identifiable interface, into which both fragment helpers
     * place their fragment.
     */
    @Override
    public int getId() {
        return R.id.policy_compliance_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this); // Draw edge-to-edge.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_compliance);

        // Handle window insets for displaying content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.policy_compliance_main), (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        CommonUtils.setLightStatusBars(this);

        // This runs only on first creation. After recreation the fragment manager restores the
        // shown fragment, and the enrollment status is not written again.
        if (savedInstanceState == null) {
            // Set the enrollment status to 1 in progress.
            PreferenceStore.setEnrollmentStatus(this,1, true);

            // Get ViewModel
            ProvisioningViewModel viewModel = new ViewModelProvider(this).get(ProvisioningViewModel.class);

            // Check if the provisioning intent came with extras for creating the account
            PersistableBundle extras = (PersistableBundle) getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            // A missing key reads as false, so only extras that explicitly carry
            // isAuthenticated=true skip the fragments and go straight to EmmSetupActivity.
            if (extras != null && extras.getBoolean("isAuthenticated")) {
                Intent intent = new Intent(this, EmmSetupActivity.class);
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
                resultLauncher.launch(intent);
                // Returns early, so the ViewModel is left without device settings on this path.
                return;
            }

            // The settings go into the activity-scoped ViewModel so the fragment shown next can
            // read them.
            EnrollmentConfig deviceSettings = ProvisioningHelper.readProvisioningIntent(this, getIntent());
            viewModel.setDeviceSettings(deviceSettings);
            // A null configuration and an empty server URL are treated the same way: the user is
            // asked for an e-mail address.
            if (deviceSettings == null || TextUtils.isEmpty(deviceSettings.getServerUrl())) {
                showWelcomeFragment();
            } else {
                showEmmFragment();
            }
        }
    }
}
