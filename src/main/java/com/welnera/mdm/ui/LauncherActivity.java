/*
 * Decides where a launch goes and closes itself. On API 24 and later it finishes at once while the
 * user is still locked; otherwise, on a fresh start, an enrolled device goes to StatusActivity, a
 * launch carrying setup wizard extras starts the system managed-device provisioning flow if
 * DeviceProvisioningChecker allows it, and any other launch is forwarded to ProvisioningActivity
 * with the same action and extras. The system flow runs through an activity result launcher whose
 * OK result is passed on to this activity's caller.
 */
package com.welnera.mdm.ui;

import app.ui.DialogActionListener;

import app.common.DeviceProvisioningChecker;
import app.common.PreferenceStore;
import app.common.SetupWizardExtras;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.UserManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.ui.main.StatusActivity;

public class LauncherActivity extends AppCompatActivity implements DialogActionListener {

    private final ActivityResultLauncher<Intent> installLauncher;

    public LauncherActivity() {
        LauncherActivity activity = this;
        // Registered in the constructor, before the activity is started, as the activity result
        // API requires; the activity closes whatever the result.
        installLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), 
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    activity.setResult(RESULT_OK);
                }
                activity.finish();
            }
        );
    }

    private void launchProvisioning(Intent intent) {
        Intent provisionIntent = new Intent(this, ProvisioningActivity.class);
        if (intent != null) {
            provisionIntent.setAction(intent.getAction());
            if (intent.getExtras() != null) {
                provisionIntent.putExtras(intent.getExtras());
            }
        }
        provisionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(provisionIntent);
        finish();
    }

    private boolean startProvisioning() {
        Intent provisionIntent = new Intent("android.app.action.PROVISION_MANAGED_DEVICE");
        provisionIntent.putExtra("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME", PolicyAdminReceiver.getComponentName(this));
        provisionIntent.putExtra("android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED", true);
        
        PersistableBundle adminExtras = new PersistableBundle();
        // Setup wizard extras from the launch intent are copied into the admin extras bundle sent
        // with the provisioning request.
        SetupWizardExtras.copySetupWizardExtras(getIntent(), adminExtras);
        provisionIntent.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", adminExtras);

        // Returns false when nothing on the device handles the provisioning action; the caller
        // then finishes.
        if (provisionIntent.resolveActivity(getPackageManager()) != null) {
            installLauncher.launch(provisionIntent);
            return true;
        }
        return false;
    }

    private void openStatusScreen() {
        Intent statusIntent = new Intent(this, StatusActivity.class);
        statusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(statusIntent);
        finish();
    }

    @Override
    public void onDialogButtonClick(String message, int buttonType) {
        // Any dialog button closes this screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 24) {
            UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
            if (userManager != null && !userManager.isUserUnlocked()) {
                finish();
                return;
            }
        }

        // Routing runs only on a fresh start, so recreation does not launch provisioning or the
        // status screen a second time.
        if (savedInstanceState == null) {
            if (PreferenceStore.isEnrolled(this)) {
                openStatusScreen();
            } else if (SetupWizardExtras.hasSetupWizardExtra(getIntent())) {
                if (DeviceProvisioningChecker.checkProvisioningAllowed(this, "android.app.action.PROVISION_MANAGED_DEVICE")) {
                    if (!startProvisioning()) {
                        finish();
                    }
                } else {
                    finish();
                }
            } else {
                launchProvisioning(getIntent());
            }
        }
    }
}
