/*
 * Handles the provisioning-mode step. It reads the provisioning intent into an EnrollmentConfig
 * and puts it in the activity-scoped ViewModel that the fragments share. On first creation it
 * shows the e-mail entry fragment when no server URL is known, and the provisioning fragment
 * otherwise.
 */
package com.welnera.mdm.ui;

import resources.R;

import app.ui.EmailEntryFragment;
import app.ui.Identifiable;

import app.common.CommonUtils;
import app.common.ProvisioningHelper;

import device.info.EnrollmentConfig;

import provisioning.viewmodel.ProvisioningViewModel;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

public class ProvisioningModeActivity extends AppCompatActivity implements Identifiable {

    /**
     * Both helpers replace whatever is in the container returned by getId, so only one of the two
     * fragments is present at a time.
     */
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
        return R.id.provisioning_mode_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this); // Draw edge-to-edge.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provisioning_mode);

        // Handle window insets for displaying content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.provisioning_mode_main), (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        CommonUtils.setLightStatusBars(this);

        // Get the device settings from the intent.
        EnrollmentConfig deviceSettings = ProvisioningHelper.readProvisioningIntent(this, getIntent());

        // The ViewModel is refreshed from the intent even on recreation, before the fragment
        // manager restores the fragment that reads it.
        ProvisioningViewModel viewModel = new ViewModelProvider(this).get(ProvisioningViewModel.class);
        viewModel.setDeviceSettings(deviceSettings);

        // On recreation the fragments are not replaced. A null config and an empty server URL both
        // lead to the e-mail entry form.
        if (savedInstanceState != null) {
            // The fragment that was shown is restored by the fragment manager.
        } else if (deviceSettings == null || TextUtils.isEmpty(deviceSettings.getServerUrl())) {
            // Show the fragment to input an e-mail address
            showWelcomeFragment();
        } else {
            // Proceed to authenticate the user
            showEmmFragment();
        }
    }
}
