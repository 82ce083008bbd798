/*
 * Asks the user to set a new device password and closes once that is done. A non-cancelable info
 * dialog explains the request. Its action dismisses an alert notification, schedules the password
 * watchdog worker and opens the system's set-new-password screen through resultLauncher. The
 * activity finishes when that screen returns, when the user cancels, or when a local broadcast
 * arrives while resumed and the active password meets policy.
 */
package com.welnera.mdm.ui;

import resources.R;

import app.config.DevicePolicyUtils;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnera.mdm.work.PasswordWatchdogWorker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SetPasswordActivity extends AppCompatActivity {

    /**
     * Registered in the constructor so it exists before the activity starts. Any result code from
     * the password screen just closes this activity.
     */
    final ActivityResultLauncher<Intent> resultLauncher;

    public SetPasswordActivity() {

        resultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        (ActivityResult result) -> {
                                this.finish();
                        });
    }

    /**
     * Reacts to the local password-changed broadcast. It finishes only if the policy manager
     * reports that the current password is sufficient; otherwise the activity stays open.
     */
    final BroadcastReceiver passwordChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);
            if (devicePolicyManager.isActivePasswordSufficient()) {
                SetPasswordActivity.this.finish();
            }
        }
    };

    public ActivityResultLauncher<Intent> getResultLauncher() {
        return resultLauncher;
    }

    /**
     * Handles results that come back by request code rather than through resultLauncher, and also
     * finishes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SetPasswordActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Show instructions to the user
        if (getSupportFragmentManager().findFragmentByTag("InfoDialog") == null) {
            // The tag check stops a second dialog from stacking on top of the one the fragment
            // manager restores after recreation.
            DialogFragment fragment = new InfoDialogFragment();
            fragment.setCancelable(false);
            fragment.show(getSupportFragmentManager(), "InfoDialog");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so the receiver is active only
        // while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only this exact local action is received. System password broadcasts are not seen
        // through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordChangeReceiver, new IntentFilter("com.welnera.mdm.ACTION_PASSWORD_CHANGED"));
    }

    public static class InfoDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast assumes the dialog is only ever hosted by SetPasswordActivity, because it
            // needs the activity's result launcher.
            SetPasswordActivity activity = (SetPasswordActivity)requireActivity();
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(R.string.set_password_title);
            builder.setMessage(activity.getString(R.string.set_password_message));
            // The notification is cancelled and the watchdog scheduled before the system screen
            // opens, so both happen even if the user leaves that screen without a new password.
            builder.setPositiveButton(R.string.set_password_action, (dialog, which) -> {
                // Dismiss the pending alert notification.
                NotificationManagerCompat.from(activity).cancel("alerts", 1);

                // Schedule the password watchdog.
                PasswordWatchdogWorker.schedule(activity);

                // Open the system screen for setting a new password.
                activity.getResultLauncher().launch(new Intent(android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
            });
            // Cancelling closes the activity without opening the system password screen.
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                activity.finish();
            });
            // Combined with setCancelable on the fragment, back presses and outside taps cannot
            // dismiss the dialog, so one of the two buttons must be chosen.
            builder.setCancelable(false);
            return builder.create();
        }
    }
}
