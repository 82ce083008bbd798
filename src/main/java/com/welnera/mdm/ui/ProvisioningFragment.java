package com.welnera.mdm.ui;

import resources.R;

import app.common.DeviceIdentifiers;
import app.common.EnrollmentConfig;
import app.config.DevicePolicyUtils;

import device.info.EnrollmentRequest;

import provisioning.viewmodel.OperationResult;
import provisioning.viewmodel.ProvisioningViewModel;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

/**
 * The enrollment step after the customer is known: it shows the customer's name, message and logo,
 * asks for the credentials that the customer's authentication mode needs, and enrolls the device.
 * Under ProvisioningModeActivity it then returns the provisioning mode with the admin extras that
 * PolicyComplianceActvity and EmmSetupActivity read; otherwise it goes on to EmmSetupActivity
 * (device or profile owner) or LegacyEmmSetupActivity (device admin), and the host finishes with
 * that screen's result.
 */
public class ProvisioningFragment extends Fragment {
    public static final String TAG = "ProvisioningFragment";

    private ProvisioningViewModel viewModel;

    private ImageView logoView;
    private TextView titleView;
    private TextView messageView;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private Button submitButton;
    private ProgressBar progressBar;

    private final ActivityResultLauncher<Intent> setupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(result.getResultCode());
                    activity.finish();
                }
            });

    private final Observer<OperationResult> customerObserver = result -> {
        if (result.isSuccessful()) {
            showSettings();
        } else {
            setLoading(false);
            showMessage(result.getMessage() != null ? result.getMessage() : getString(R.string.customerLookupFailed));
        }
    };

    private final Observer<OperationResult> enrollObserver = result -> {
        if (result.isSuccessful()) {
            continueSetup();
        } else {
            setLoading(false);
            submitButton.setEnabled(true);
            showMessage(result.getMessage());
        }
    };

    public static ProvisioningFragment newInstance() {
        return new ProvisioningFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_provisioning, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        logoView = view.findViewById(R.id.provisioningLogo);
        titleView = view.findViewById(R.id.provisioningTitle);
        messageView = view.findViewById(R.id.provisioningMessage);
        usernameLayout = view.findViewById(R.id.provisioningUsernameLayout);
        passwordLayout = view.findViewById(R.id.provisioningPasswordLayout);
        submitButton = view.findViewById(R.id.provisioningSubmit);
        progressBar = view.findViewById(R.id.provisioningProgress);

        submitButton.setOnClickListener(v -> submit());

        viewModel = new ViewModelProvider(requireActivity()).get(ProvisioningViewModel.class);
        // After the e-mail step the customer's settings are loaded already. A provisioning intent
        // that named the server comes here directly, and the stored customer is loaded first.
        if (viewModel.peekServerSettings() == null) {
            setLoading(true);
            viewModel.loadDefaultCustomer().observe(getViewLifecycleOwner(), customerObserver);
        } else {
            showSettings();
        }
    }

    private void showSettings() {
        EnrollmentConfig settings = viewModel.getServerSettings();
        device.info.EnrollmentConfig deviceSettings = viewModel.getDeviceSettings();
        String mode = settings.getEnrollUserAuthentication();

        titleView.setText(settings.getCustomerName());
        messageView.setText(settings.getEnrollMessage());
        // "WelneRa" signs in with user name and password, "RequireEmail" and "AzureAuthentication"
        // with the user name (an e-mail address) alone, any other mode with nothing.
        boolean needsUser = "WelneRa".equals(mode) || "RequireEmail".equals(mode) || "AzureAuthentication".equals(mode);
        usernameLayout.setVisibility(needsUser ? View.VISIBLE : View.GONE);
        usernameLayout.setHint("RequireEmail".equals(mode) ? R.string.email_hint : R.string.username_hint);
        passwordLayout.setVisibility("WelneRa".equals(mode) ? View.VISIBLE : View.GONE);
        Objects.requireNonNull(usernameLayout.getEditText()).setText(deviceSettings.getUsername());
        Objects.requireNonNull(passwordLayout.getEditText()).setText(deviceSettings.getPassword());

        viewModel.loadLogo().observe(getViewLifecycleOwner(), bitmap -> {
            if (bitmap != null) {
                logoView.setImageBitmap(bitmap);
            }
        });

        setLoading(false);
        submitButton.setEnabled(true);
    }

    private void submit() {
        String mode = viewModel.getServerSettings().getEnrollUserAuthentication();
        String username = Objects.requireNonNull(usernameLayout.getEditText()).getText().toString();
        String password = Objects.requireNonNull(passwordLayout.getEditText()).getText().toString();
        // The customer's code (stored as "Code") tells the server whom the device enrolls with.
        EnrollmentRequest request = new EnrollmentRequest(username, password, viewModel.getDeviceSettings().getCustomerId());

        setLoading(true);
        submitButton.setEnabled(false);
        viewModel.enrollDevice(request, mode, null, null).observe(getViewLifecycleOwner(), enrollObserver);
    }

    private void continueSetup() {
        FragmentActivity activity = requireActivity();
        if (activity instanceof ProvisioningModeActivity) {
            returnProvisioningMode(activity);
            return;
        }
        Class<?> next = DevicePolicyUtils.isDeviceOrProfileOwner(activity) ? EmmSetupActivity.class : LegacyEmmSetupActivity.class;
        setupLauncher.launch(new Intent(activity, next));
    }

    /**
     * The mode the provisioning parameters asked for, else a fully managed device. The admin
     * extras come back with the policy compliance intent, already authenticated.
     */
    private void returnProvisioningMode(FragmentActivity activity) {
        EnrollmentConfig settings = viewModel.getServerSettings();
        device.info.EnrollmentConfig deviceSettings = viewModel.getDeviceSettings();

        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("isAuthenticated", true);
        extras.putString("serverUrl", deviceSettings.getServerUrl());
        extras.putString("customerId", deviceSettings.getCustomerId());
        extras.putString("enterpriseId", deviceSettings.getEnterpriseId());
        extras.putString("enterpriseToken", deviceSettings.getEnterpriseToken());
        extras.putString("userId", deviceSettings.getUserId());
        extras.putBoolean("useLocationTracking", settings.isPrivacyLocationTracking());
        extras.putString("customerName", settings.getCustomerName());
        extras.putString("logotypeUrl", settings.getCustomerLogoUrl());
        extras.putString("androidId", DeviceIdentifiers.getAndroidId(activity));
        extras.putString("serialNumber", DeviceIdentifiers.getSerialNumber(activity));
        extras.putString("imei", DeviceIdentifiers.getImei(activity));

        int mode = deviceSettings.getProvisioningMode() != 0
                ? deviceSettings.getProvisioningMode()
                : DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
        Intent result = new Intent();
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, mode);
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    private void showMessage(String message) {
        new MaterialAlertDialogBuilder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
