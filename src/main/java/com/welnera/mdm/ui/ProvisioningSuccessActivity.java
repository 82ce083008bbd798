/*
 * A screen with no lasting UI, shown when provisioning succeeds. On API 26 and later, if this app
 * is profile owner and the intent carries admin extras, it starts EmmSetupActivity with those
 * extras to configure the work profile. In every case it then finishes itself.
 */
package com.welnera.mdm.ui;

import resources.R;

import app.config.DevicePolicyUtils;

import app.common.CommonUtils;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

public class ProvisioningSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_provisioning_success);
        CommonUtils.setLightStatusBars(this);

        // On devices below API 26, or when the app is not profile owner, or when there are no
        // extras, nothing is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (DevicePolicyUtils.isProfileOwner(this)) {
                // Launch EmmSetupActivity for work profile configuration
                PersistableBundle extras = (PersistableBundle) getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                if (extras != null) {
                    Intent intent = new Intent(this, EmmSetupActivity.class);
                    intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
                    startActivity(intent);
                }
            }
        }
        // Called unconditionally, so this activity never stays on the back stack.
        finish();
    }
}
