/*
 * Collects a VPN password for a stored profile, shows the username and server name passed in the
 * launching intent, and hands the work to a background task on OK. The task looks up the profile
 * by the intent's uuid, sets the password, installs it through a controller and saves it again. It
 * then posts back to the main thread to report failure and close the screen. The activity is held
 * only weakly, so it is not kept alive while the task runs.
 */
package com.welnera.mdm.ui;

import app.config.VpnControllerFactory;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import device.info.AccountResult;

import app.config2.VpnConfiguration;
import app.config2.ConfigurationStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welnera.mdm.application.MdmApplication;

import java.lang.ref.WeakReference;

public class VpnProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityVpnProfile);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        // The bar may be null when the theme supplies none, so the up arrow is enabled only when
        // one exists.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();

        final VpnProfileActivity activity = this;
        final EditText passwordControl    = (EditText) findViewById(ViewIds.passwordInput);
        final Button cancelControl        = (Button)   findViewById(ViewIds.cancelButton);

        final Button okControl = (Button) findViewById(ViewIds.okButton);

        TextView maskedAliasControl = (TextView) findViewById(ViewIds.usernameText);
        TextView nameControl        = (TextView) findViewById(ViewIds.serverNameText);

        // A missing extra yields null, which leaves the text view empty.
        maskedAliasControl.setText(intent.getStringExtra("username"));
        nameControl.setText(intent.getStringExtra("serverName"));

        // Cancel closes the screen without touching the stored profile.
        cancelControl.setOnClickListener(v -> activity.finish());

        okControl.setOnClickListener(v -> {
            String password = passwordControl.getText().toString();

            // An empty password does nothing, and both buttons stay enabled.
            if (!TextUtils.isEmpty(password)) {
                // Disabling both buttons stops a second task from being queued and stops cancel
                // while one is pending.
                okControl.setEnabled(false);
                cancelControl.setEnabled(false);

                String uuid = intent.getStringExtra("uuid");
                // No task is started when the uuid extra is absent.
                if (uuid != null) {
                    MdmApplication application = (MdmApplication) activity.getApplication();

                    application.executorService.execute(new VpnProfileTask(activity, uuid, password));
                }
            }
        });
    }

    // Stores the password on the VPN profile and installs it off the main thread.
    private static class VpnProfileTask implements Runnable {
        private final WeakReference<Activity> activityRef;

        private final String uuid;
        private final String password;

        VpnProfileTask(Activity activity, String uuid, String password) {
            this.activityRef = new WeakReference<>(activity);

            this.uuid = uuid;
            this.password = password;
        }

        @Override
        public void run() {
            AccountResult result = new AccountResult();

            // If the activity has already been collected, nothing is stored and nothing is posted.
            if (activityRef.get() != null) {
                // The application context is used for storage and the controller, so neither holds
                // the activity.
                Context applicationContext = activityRef.get().getApplicationContext();

                ConfigurationStore configurationStore = new ConfigurationStore(applicationContext);
                VpnConfiguration config = configurationStore.getVpnConfig(uuid);

                if (config != null) {
                    config.setUserPassword(password);

                    try {
                        // Success is recorded only if the install returns without throwing; the
                        // port is then set to 0, or to -1 on an exception.
                        VpnControllerFactory.create(applicationContext).addVpnConfig(config);
                        result.success = true;
                        config.setPort(0);
                    } catch (Exception e) {
                        config.setPort(-1);
                    }

                    // The profile, including its new password, is saved after either outcome.
                    configurationStore.updateVpn(config);
                }

                ((MdmApplication) applicationContext).mainHandler.post(() -> {
                    // The reference is read again on the main thread because the activity may have
                    // gone since the check above.
                    Activity installActivity = activityRef.get();

                    if (installActivity != null && !installActivity.isFinishing()) {
                        if (!result.success) {
                            // A fixed message is shown when the result carries no error text.
                            String error = result.errorMessage != null ? result.errorMessage : "Misslyckades med att skapa n\u00e4tverket";

                            Toast.makeText(installActivity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }

                        // The screen closes after both success and failure.
                        installActivity.finish();
                    }
                });
            }
        }
    }
}
