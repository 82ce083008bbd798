/*
 * Collects the password for one mail account that already exists in configuration and creates that
 * account on the device. The intent's extras pick the account type, the labels and whether one
 * field or two are shown. onCreate builds the form. onClick, or onRequestPermissionsResult after a
 * permission prompt, copies the field values into an AccountParams object and queues a
 * CreateAccountTask on the application's executor. The task looks up the stored Exchange or IMAP
 * configuration by UUID, pushes it to the device policy layer, saves its status, and posts the
 * outcome back to the main thread. On success the activity finishes with RESULT_OK; on failure it
 * shows an error dialog.
 */
package com.welnera.mdm.ui;

import resources.R;

import app.config.EmailPolicyFactory;
import app.config.ExchangeConfigFactory;

import app.config2.ExchangeAccount2;
import app.config2.ExchangeAccountStore;
import app.config2.MailConfiguration;
import app.config2.MailConfigurationStore;

import device.info.AccountResult;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.NotificationSync;
import app.common.PermissionHelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.welnera.mdm.application.MdmApplication;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;

public class NewAccountActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bound to the view edit_incoming_password. Its text travels as AccountParams.username and
     * ends up as the Exchange password, or as the IMAP incoming password.
     */
    private EditText usernameField;
    /**
     * Bound to edit_outgoing_password. It is read only when samePasswords is false.
     */
    private EditText passwordField;

    /**
     * Read from the ACCOUNT_TYPE extra. The value 1 takes the Exchange path and 2 the IMAP path;
     * any other value, including the default 0, makes onCreate finish the activity.
     */
    private int accountType;

    /**
     * When true, only the first field is filled in and its value is reused as the second password.
     * It defaults to true if the extra is absent.
     */
    private boolean samePasswords;

    private Button submitButton;

    /**
     * Lets CreateAccountTask enable the button again after a failed attempt, because the button is
     * disabled while the task runs.
     */
    public View getSubmitButton() {
        return submitButton;
    }

    public boolean isSamePasswords() {
        return samePasswords;
    }

    public void setSamePasswords(boolean samePasswords) {
        this.samePasswords = samePasswords;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_create) {
            // The first field must be non-empty. The second must also be non-empty unless
            // samePasswords is true. For example, with samePasswords false and the second field
            // blank, nothing happens and no message is shown.
            if (!TextUtils.isEmpty(usernameField.getText()) && (isSamePasswords() || !TextUtils.isEmpty(passwordField.getText()))) {

                // Request GET_ACCOUNTS first where the device needs it at runtime.
                if (!PermissionHelper.hasPermission(this, Manifest.permission.GET_ACCOUNTS) && DeviceInfo.isSonyDevice()) {
                    // Request code 0 is not checked when the result comes back. If the user
                    // grants, onRequestPermissionsResult builds the same params and submits. If
                    // the user denies, nothing is submitted and the button stays enabled.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 0);
                    return;
                }

                // Disabling the button stops a second tap from queueing a duplicate task. Only the
                // task's failure path enables it again.
                submitButton.setEnabled(false);
                // The view values are captured here on the main thread, so the background task
                // never touches the views.
                AccountParams params = new AccountParams();
                params.uuid = getIntent().getStringExtra("com.welnera.mdm.UUID");
                params.accountType = accountType;
                params.username = usernameField.getText().toString();
                if (isSamePasswords()) {
                    params.password = params.username;
                } else {
                    params.password = passwordField.getText().toString();
                }

                MdmApplication app = (MdmApplication)getApplication();
                // Account creation calls the configuration stores and the policy factories, so it
                // runs on the shared executor rather than on the UI thread.
                app.executorService.execute(new CreateAccountTask(this, params));
            }
        } else if (v.getId() == R.id.button_cancel) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge.enable is called before super.onCreate so the window is configured before any
        // content is attached.
        EdgeToEdge.enable(this); // Draw edge-to-edge.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_account);

        // Handle window insets for displaying content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.new_account_main), (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        CommonUtils.setLightStatusBars(this);

        setSupportActionBar((androidx.appcompat.widget.Toolbar)findViewById(R.id.new_account_toolbar));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout twoPasswordsLayout = (LinearLayout) findViewById(R.id.layout_incoming);
        LinearLayout onePasswordLayout = (LinearLayout) findViewById(R.id.layout_outgoing);
        TextView incomingUsername = (TextView) findViewById(R.id.text_incoming_username);
        TextView mailAddress = (TextView) findViewById(R.id.text_mail_address);

        usernameField = (EditText)findViewById(R.id.edit_incoming_password);
        passwordField = (EditText)findViewById(R.id.edit_outgoing_password);
        submitButton = (Button)findViewById(R.id.button_create);
        Button cancelButton = (Button)findViewById(R.id.button_cancel);

        // The default is 0, so an intent without this extra falls through to the finish() branch
        // below.
        accountType = getIntent().getIntExtra("com.welnera.mdm.ACCOUNT_TYPE", 0);

        incomingUsername.setText(getIntent().getStringExtra("com.welnera.mdm.INCOMING_USERNAME"));
        mailAddress.setText(getIntent().getStringExtra("com.welnera.mdm.MAIL_ADDRESS"));

        setSamePasswords(getIntent().getBooleanExtra("com.welnera.mdm.SAME_PASSWORDS", true));

        // Account type 1 is Exchange, 2 is IMAP.
        if (1 == accountType || (2 == accountType && isSamePasswords())) {
            onePasswordLayout.setVisibility(View.GONE);
            twoPasswordsLayout.setVisibility(View.VISIBLE);
        } else if (2 == accountType) {
            onePasswordLayout.setVisibility(View.VISIBLE);
            twoPasswordsLayout.setVisibility(View.VISIBLE);

            TextView title = (TextView)findViewById(R.id.text_incoming_title);
            title.setText(R.string.incoming_server_title);

            TextInputLayout username = (TextInputLayout)findViewById(R.id.layout_incoming_password);
            username.setHint(R.string.incoming_password_hint);

            TextView outgoingUsername = (TextView)findViewById(R.id.text_outgoing_username);
            outgoingUsername.setText(getIntent().getStringExtra("com.welnera.mdm.OUTGOING_USERNAME"));

        } else {
            // finish() does not return from onCreate, so the click listeners below are still
            // attached.
            finish();
        }

        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Goes to the parent activity declared for this one, instead of just popping the back
            // stack.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, because only GET_ACCOUNTS is ever requested. An
        // empty array, which happens when the request is cancelled, submits nothing.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

            submitButton.setEnabled(false);
            AccountParams params = new AccountParams();
            params.uuid = getIntent().getStringExtra("com.welnera.mdm.UUID");
            // The account type is read again from the intent here instead of from the field. Both
            // come from the same extra with the same default.
            params.accountType = getIntent().getIntExtra("com.welnera.mdm.ACCOUNT_TYPE", 0);
            params.username = usernameField.getText().toString();
            if (isSamePasswords()) {
                params.password = params.username;
            } else {
                params.password = passwordField.getText().toString();
            }

            MdmApplication app = (MdmApplication)getApplication();
            app.executorService.execute(new CreateAccountTask(this, params));
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a queued or running task does not keep a
     * finished activity in memory.
     */
    private static class CreateAccountTask implements Runnable {

        private final WeakReference<NewAccountActivity> activityRef;
        private final AccountParams params;

        CreateAccountTask(NewAccountActivity activity, AccountParams params) {
            this.activityRef = new WeakReference<>(activity);
            this.params = params;
        }

        /**
         * Looks up the stored Exchange account by UUID. If no account matches, the result has
         * success false and no error message. The status is saved through updateAccount whether
         * the device update succeeds or throws.
         */
        private AccountResult createExchangeAccount(Context context, AccountParams params) {
            AccountResult result = new AccountResult();
            ExchangeAccountStore store = new ExchangeAccountStore(context);
            ExchangeAccount2 account = store.findByUuid(params.uuid);
            if (account != null) {
                // When the provider check fails, nothing is written to the store and only the
                // error text is set.
                if (isSamsungEmailAvailable(context)) {
                    account.setPassword(params.username);
                    try {
                        ExchangeConfigFactory.create(context).updateExchangeConfig(account);
                        // On success the saved status is 0 when DeviceInfo.isSonyDevice() is true
                        // and 3 otherwise. Any exception from the update saves status 2 instead.
                        if (DeviceInfo.isSonyDevice()) {
                            account.setStatus(0);
                        } else {
                            account.setStatus(3);
                        }
                        result.success = true;
                    } catch (Exception e) {
                        account.setStatus(2);
                        result.errorMessage = context.getString(R.string.error_account_creation_failed);
                    }
                    store.updateAccount(account);
                } else {
                    // The same DeviceInfo check used in isSamsungEmailAvailable picks which of the
                    // two missing-app messages is shown.
                    if (DeviceInfo.isKnoxSupported()) {
                        result.errorMessage = context.getString(R.string.error_email_provider_missing);
                    } else {
                        result.errorMessage = context.getString(R.string.error_email_app_missing);
                    }
                }
            }
            return result;
        }

        /**
         * Looks up the IMAP configuration by UUID, sets both passwords and creates the account
         * through the mail policy. Status 0 is stored only after creation succeeds; if it throws,
         * the stored configuration is left unchanged and an error message is returned.
         */
        private AccountResult createImapAccount(Context context, AccountParams params) {
            MailConfigurationStore store = new MailConfigurationStore(context);
            MailConfiguration config = store.getByUuid(params.uuid);
            AccountResult result = new AccountResult();
            if (config != null) {
                // The incoming password comes from the first field. The outgoing one comes from
                // the second field, or from the first when samePasswords is true.
                config.setIncomingPassword(params.username);
                config.setOutgoingPassword(params.password);
                try {
                    EmailPolicyFactory.createMailPolicy(context).createAccount(config);
                    config.setStatus(0);
                    store.update(config);
                    result.success = true;
                } catch (Exception e) {
                    Log.e("CreateAccount", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                    result.errorMessage = context.getString(R.string.error_account_creation_failed);
                }
            }
            return result;
        }

        /**
         * When the DeviceInfo support check holds, this returns whether the provider package is
         * installed. On other devices it returns true without checking.
         */
        public boolean isSamsungEmailAvailable(Context context) {
            // Only Knox devices need the Samsung e-mail provider to be installed.
            if (DeviceInfo.isKnoxSupported()) {
                return CommonUtils.isPackageInstalled(context, "com.samsung.android.email.provider");
            }

            return true;
        }

        @Override
        public void run() {

            // This local reference keeps the activity alive for the whole run, so the context
            // stays valid even if the activity finishes partway through.
            Context context = activityRef.get();
            if (context == null) {
                return;
            }

            try {
                AccountResult result;
                if (1 == params.accountType) {
                    result = createExchangeAccount(context, params);
                } else if (2 == params.accountType) {
                    result = createImapAccount(context, params);
                } else {
                    // An unknown type is only logged by the catch below. No result is posted, so
                    // the submit button stays disabled.
                    throw new Exception("Unknown account type");
                }

                MdmApplication app = (MdmApplication)context.getApplicationContext();
                // The result is handed to the main thread, and the weak reference is read again
                // there, because the activity may have been destroyed while the task was running.
                app.mainHandler.post(() -> {
                    NewAccountActivity activity = activityRef.get();
                    if (activity != null) {
                        // On success the task syncs notifications, returns RESULT_OK and finishes.
                        // On failure it enables the button again and shows the error text in a
                        // dialog.
                        if (result.success) {
                            NotificationSync.getInstance(activity.getApplicationContext()).syncNotifications();
                            activity.setResult(RESULT_OK);
                            activity.finish();
                        } else {
                            activity.getSubmitButton().setEnabled(true);
                            new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                                    .setTitle(R.string.new_account_error_title)
                                    .setMessage(result.errorMessage)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    }
                });
            } catch (Exception err) {
                Log.e("CreateAccount", err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName());
            }
        }
    }

    /**
     * A snapshot of the form and intent values, taken on the main thread and handed to the worker.
     */
    private static class AccountParams {
        int accountType;
        String uuid;
        String username;
        String password;
    }
}
