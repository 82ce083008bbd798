/*
 * Lets the device switch to a different user account. On creation it fetches two settings from the
 * server on the application executor, then shows a username and password form, an email form, or
 * no inputs, depending on the stored enrollment authentication mode. Submitting validates the
 * visible fields, copies them into ViewState and queues a task that logs in, registers the device
 * to the returned user id, clears stored apps' data where allowed and saves the new user info.
 * Each task posts a TaskResult to the main handler, where a runnable updates the view or finishes
 * the activity.
 */
package app.ui;

import app.network.HttpClient;
import app.network.HttpResponse;
import app.common.EnrollmentConfig;
import app.common.NetworkUtils;
import app.common.PreferenceStore;
import app.common.DeviceInfo;
import app.config.DevicePolicyUtils;
import app.config2.AppSettingsStore;
import app.config2.SettingsProfile;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import device.info.CurrentUser;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.admin.DevicePolicyManager.OnClearApplicationUserDataListener;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.google.android.material.textfield.TextInputLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountChangeFragment extends Fragment {

    /**
     * Phase of the screen: 0 not started, 1 settings loading, 2 form shown and idle, 3 account
     * change running. It also carries the entered value and password from onSubmit to the task. It
     * is created lazily in onViewCreated, so a view recreated on the same fragment instance keeps
     * both.
     */
    private ViewState state;
    private View formView;
    /**
     * Replaces formView while settings load; loadingView is the separate indicator shown over the
     * form while an account change runs.
     */
    private View progressView;
    private View loadingView;
    private Button submitButton;
    private TextInputLayout userLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout emailLayout;
    private TextView descriptionText;


    /**
     * Sets status 3 before queueing, so a view recreated meanwhile sees 3 in onViewCreated and
     * queues the change again. Credentials are read from state, so onSubmit must fill them first.
     * Submit stays disabled until ChangeAccountResultRunnable re-enables it on failure or finishes
     * the activity on success.
     */
    public void startAccountChange(Activity activity) {
        state.status = 3;
        submitButton.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        ((MdmApplication) activity.getApplicationContext()).executorService.execute(
                new ChangeAccountTask(this, state.username, state.password)
        );
    }

    /**
     * Checks only visible fields and returns false at the first failure, with that field's error
     * set. A field that passes has its error cleared. For example, with only the email field
     * shown, "a@b" passes the empty check but fails Patterns.EMAIL_ADDRESS, which needs a dot in
     * the domain, so emailInvalid is shown.
     */
    public boolean validateInputs() {
        if (userLayout.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(Objects.requireNonNull(userLayout.getEditText()).getText())) {
                userLayout.setError(getString(StringIds.usernameRequired));
                return false;
            } else {
                userLayout.setError(null);
            }

            // The password is required only inside the username layout's visibility check, so the
            // email mode never asks for it.
            if (TextUtils.isEmpty(Objects.requireNonNull(passwordLayout.getEditText()).getText())) {
                passwordLayout.setError(getString(StringIds.passwordRequired));
                return false;
            } else {
                passwordLayout.setError(null);
            }
        }

        if (emailLayout.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(Objects.requireNonNull(emailLayout.getEditText()).getText())) {
                emailLayout.setError(getString(StringIds.emailRequired));
                return false;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(Objects.requireNonNull(emailLayout.getEditText()).getText()).matches()) {
                emailLayout.setError(getString(StringIds.emailInvalid));
                return false;
            } else {
                emailLayout.setError(null);
            }
        }

        return true;
    }

    /**
     * Used by ChangeAccountResultRunnable to allow another try after a failed change.
     */
    public View getSubmitButton() {
        return submitButton;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutIds.changeAccountFragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressView = view.findViewById(ViewIds.settingsProgress);
        formView = view.findViewById(ViewIds.accountForm);
        loadingView = view.findViewById(ViewIds.accountChangeProgress);
        submitButton = view.findViewById(ViewIds.accountSubmitButton);
        userLayout = view.findViewById(ViewIds.usernameInputLayout);
        passwordLayout = view.findViewById(ViewIds.passwordInputLayout);
        emailLayout = view.findViewById(ViewIds.emailInputLayout);
        descriptionText = view.findViewById(ViewIds.accountDescriptionText);

        EditText emailView = emailLayout.getEditText();
        if (emailView != null) {
            // The keyboard's Next action on the email or password field submits directly instead
            // of moving focus, and returns true to consume the action.
            emailView.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    onSubmit();
                    return true;
                }
                return false;
            });
        }

        EditText passwordView = passwordLayout.getEditText();
        if (passwordView != null) {
            passwordView.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    onSubmit();
                    return true;
                }
                return false;
            });
        }

        submitButton.setOnClickListener(v -> onSubmit());

        // This is the default layout; the status switch below hides the form again while settings
        // load.
        formView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);

        if (state == null) {
            state = new ViewState();
        }
        // Resumes the saved phase. Status 0 or 1 (re)starts the settings load behind the progress
        // view. Status 3 re-queues the change with the saved credentials. Any other value, such as
        // 2 after showForm, only applies the field layout for the stored mode.
        switch (state.status) {
            case 0:
            case 1:
                formView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                loadSettings(requireActivity());
                break;
            case 3:
                startAccountChange(requireActivity());
                break;
            default:
                this.updateFieldVisibility();
                break;
        }
    }

    public ViewState getState() {
        return state;
    }

    public View getEmailLayout() {
        return emailLayout;
    }

    public View getLoadingView() {
        return loadingView;
    }

    /**
     * Sets status 1 and queues LoadSettingsTask; its result runnable later calls showForm and
     * updateFieldVisibility on the main thread.
     */
    public void loadSettings(Activity activity) {
        state.status = 1;
        ((MdmApplication) activity.getApplicationContext()).executorService.execute(
                new LoadSettingsTask(this)
        );
    }

    /**
     * The order matters: network check, then validation, then copying fields into state, and only
     * then startAccountChange, which reads state.username and state.password.
     */
    public void onSubmit() {
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());

            builder.setTitle(StringIds.noNetworkTitle);
            builder.setMessage(StringIds.noNetworkMessage);
            builder.setPositiveButton("OK", null);
            builder.show();
            return;
        }

        if (!this.validateInputs()) {
            return;
        }

        // In username mode both fields are copied. In email mode the address goes into
        // state.username and the password keeps its earlier value. ChangeAccountTask then uses the
        // stored mode to send that value as a user or as an email.
        if (userLayout.getVisibility() == View.VISIBLE) {
            state.username = Objects.requireNonNull(userLayout.getEditText()).getText().toString();
            state.password = Objects.requireNonNull(passwordLayout.getEditText()).getText().toString();
        }

        if (emailLayout.getVisibility() == View.VISIBLE) {
            state.username = Objects.requireNonNull(emailLayout.getEditText()).getText().toString();
        }

        this.startAccountChange(requireActivity());
    }

    /**
     * Status 2 marks the idle form; reached once settings have loaded, whatever their outcome.
     */
    public void showForm() {
        state.status = 2;
        formView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Reads the mode saved by LoadSettingsTask. The username mode string shows username and
     * password, "RequireEmail" shows the email field, and any other value, including null, hides
     * every input, the description and the submit button. The first two branches only make fields
     * visible and leave the others as they already are.
     */
    public void updateFieldVisibility() {
        EnrollmentConfig enrollmentSettings = PreferenceStore.loadEnrollmentSettings(
                requireContext()
        );
        String auth = enrollmentSettings.getEnrollUserAuthentication();
        if ("WelneRa".equals(auth)) {
            userLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
            descriptionText.setText(StringIds.userLoginDescription);
        } else if ("RequireEmail".equals(auth)) {
            emailLayout.setVisibility(View.VISIBLE);
            descriptionText.setText(StringIds.emailLoginDescription);
        } else {
            userLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fields are package-private and changed directly by the fragment and, through getState, by
     * ChangeAccountResultRunnable.
     */
    public static class ViewState {
        int status = 0;
        String username = null;
        String password = null;

        public ViewState() {
        }
    }

    /**
     * Runs off the main thread and holds the fragment only through a weak reference.
     */
    private static class LoadSettingsTask implements Runnable {

        private final WeakReference<AccountChangeFragment> fragmentRef;

        LoadSettingsTask(AccountChangeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            // A result starts as failure with errorCode 0, so any path that never sets success,
            // such as a non-200 reply or an empty value, is later shown as a connection error.
            TaskResult state = new TaskResult();
            AccountChangeFragment fragment = fragmentRef.get();
            // If the fragment is gone or detached nothing is posted back, and status stays 1 until
            // onViewCreated starts the load again.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            // The application context is kept because the task may outlive the fragment; it is
            // later cast to MdmApplication to reach the main handler.
            Context context = fragment.getActivity().getApplicationContext();
            try {
                EnrollmentConfig enrollmentSettings = PreferenceStore.loadEnrollmentSettings(context);
                device.info.EnrollmentConfig enrollmentParams = PreferenceStore.loadRegistrationParameters(context);
                HttpClient httpClient = new HttpClient(enrollmentParams.getServerUrl());
                String setting = "EnrollUserAuthentication";
                // The two settings are fetched one after the other. EnrollUserAuthentication is
                // saved locally even when it is "None", and AllowUserChange is queried only when
                // the mode is something else.
                HttpResponse enrollAuthResponse = httpClient.getSetting(enrollmentParams.getDeviceId(), setting);
                if (enrollAuthResponse.getStatusCode() == 200) {
                    JSONObject enrollAuthObject = new JSONObject(enrollAuthResponse.getBody());
                    String enrollUserAuthentication = enrollAuthObject.getString("value");
                    if (!TextUtils.isEmpty(enrollUserAuthentication)) {
                        enrollmentSettings.setEnrollUserAuthentication(enrollUserAuthentication);
                        PreferenceStore.saveEnrollmentSettings(context, enrollmentSettings, false);
                        // A mode of "None" becomes errorCode 2, which the result runnable shows as
                        // userChangeNotAllowed.
                        if (!enrollUserAuthentication.equals("None")) {
                            state.success = true;
                        } else {
                            state.success = false;
                            state.errorCode = 2;
                        }

                        if (state.success) {
                            setting = "AllowUserChange";
                            HttpResponse allowUserChangeResponse = httpClient.getSetting(enrollmentParams.getDeviceId(), setting);
                            // A non-200 reply here leaves success true, so only an explicit false
                            // blocks the change. For example, a body of {"value": false} gives
                            // success false with errorCode 2.
                            if (allowUserChangeResponse.getStatusCode() == 200) {
                                JSONObject userChangeObject = new JSONObject(allowUserChangeResponse.getBody());
                                boolean allowUserChange = userChangeObject.getBoolean("value");
                                if (!allowUserChange) {
                                    state.success = false;
                                    state.errorCode = 2;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Network, JSON and storage failures all end here; errorCode 0 is shown as a
                // connection error with the screen left open.
                if (e.getMessage() != null) {
                    Log.e("LoadSettingsTask", e.getMessage());
                }
                state.errorCode = 0;
            }

            // Posting to the main handler moves the result onto the UI thread, where the view may
            // be changed.
            MdmApplication application = (MdmApplication) context;
            application.mainHandler.post(new LoadSettingsResultRunnable(fragmentRef, state));
        }
    }

    private static class LoadSettingsResultRunnable implements Runnable {
        private final WeakReference<AccountChangeFragment> fragmentRef;
        private final TaskResult state;

        LoadSettingsResultRunnable(WeakReference<AccountChangeFragment> fragmentRef, TaskResult state) {
            this.fragmentRef = fragmentRef;
            this.state = state;
        }

        @Override
        public void run() {
            AccountChangeFragment fragment = fragmentRef.get();
            // Checked again because the fragment may have been detached while the request ran.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            Activity activity = fragment.getActivity();
            // A finishing activity gets no update. showForm runs first, so status becomes 2 even
            // if the dialog then closes the screen.
            if (activity != null && !activity.isFinishing()) {
                fragment.showForm();
                fragment.updateFieldVisibility();
                if (!state.success) {
                    // errorCode 0 shows connectionError and keeps the screen. Any other code shows
                    // userChangeNotAllowed with finishOnOk, so pressing OK finishes the activity.
                    if (state.errorCode == 0) {
                        DialogHelper.showMessageDialog(activity, StringIds.settingsErrorTitle, StringIds.connectionError, false);
                    } else {
                        DialogHelper.showMessageDialog(activity, StringIds.settingsErrorTitle, StringIds.userChangeNotAllowed, true);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and holds the fragment only through a weak reference.
     */
    private static class ChangeAccountTask implements Runnable {

        private final WeakReference<AccountChangeFragment> fragmentRef;
        /**
         * Captured from ViewState when the task is queued; username holds either a user name or an
         * email, depending on the mode.
         */
        private final String username;
        private final String password;

        ChangeAccountTask(AccountChangeFragment fragment, String username, String password) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.username = username;
            this.password = password;
        }

        @Override
        public void run() {
            // As in LoadSettingsTask, a failure without an explicit code, such as a non-200
            // registration or user-info reply, is shown as connectionError.
            TaskResult state = new TaskResult();
            AccountChangeFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getContext() == null) {
                return;
            }

            Context context = fragment.getContext().getApplicationContext();
            try {
                device.info.EnrollmentConfig enrollmentParams = PreferenceStore.loadRegistrationParameters(context);
                EnrollmentConfig enrollmentSettings = PreferenceStore.loadEnrollmentSettings(context);
                HttpClient httpClient = new HttpClient(enrollmentParams.getServerUrl());
                String user = null;
                String email = null;
                // The stored mode decides how the one entered value is sent: as the user in the
                // username mode, otherwise as the email. login gets null for the other argument.
                if ("WelneRa".equals(enrollmentSettings.getEnrollUserAuthentication())) {
                    user = this.username;
                } else {
                    email = this.username;
                }

                HttpResponse loginResponse = httpClient.login(user, email);
                // userId stays 0 when login is not 200 or the body has no int userId, and 0 is
                // treated as a failed login (errorCode 1).
                int userId = 0;
                if (loginResponse.getStatusCode() == 200) {
                    try {
                        JSONObject loginObject = new JSONObject(loginResponse.getBody());
                        userId = loginObject.getInt("userId");
                    } catch (JSONException e) {
                        userId = 0;
                    }
                }

                if (userId != 0) {
                    // Only the username path checks a password. An empty name, a missing password
                    // or a non-200 password check posts errorCode 1 and returns at once, before
                    // registration. The email path goes straight to registration once a user id is
                    // found.
                    if (user != null) {
                        if (TextUtils.isEmpty(user)) {
                            state.errorCode = 1;
                            MdmApplication application = (MdmApplication) context;
                            application.mainHandler.post(new ChangeAccountResultRunnable(this.fragmentRef, state));
                            return;
                        }

                        if (this.password == null || this.password.isEmpty() || httpClient.authenticateWithPassword(user, this.password).getStatusCode() != 200) {
                            state.errorCode = 1;
                            MdmApplication application = (MdmApplication) context;
                            application.mainHandler.post(new ChangeAccountResultRunnable(this.fragmentRef, state));
                            return;
                        }
                    }

                    // The device is registered to the found user id; only a 200 reply leads to
                    // saving the username and updating policies.
                    String deviceId = DeviceInfo.getDeviceId(context);
                    HttpResponse registerDeviceResponse = httpClient.registerDevice(userId, deviceId);
                    if (registerDeviceResponse.getStatusCode() == 200) {
                        device.info.EnrollmentConfig enrollmentParamsCurrent = PreferenceStore.loadRegistrationParameters(context);
                        // The entered value, a user name or an email, is stored as the
                        // registration username before any app data is cleared.
                        enrollmentParamsCurrent.setUsername(this.username);
                        PreferenceStore.saveRegistrationParameters(context, enrollmentParamsCurrent);

                        DevicePolicyManager manager = DevicePolicyUtils.getDevicePolicyManager(context);
                        boolean isDoO = DevicePolicyUtils.isDeviceOrProfileOwner(context, manager);
                        ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);

                        // clear the data of the stored apps; their restrictions are reset once the data is cleared
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isDoO) {
                            // clearApplicationUserData needs API 28 (P) and device or profile
                            // owner rights, hence both checks. Each stored profile's package is
                            // cleared asynchronously, and ClearDataListener reports back on the
                            // main executor.
                            AppSettingsStore appSettingsStore = new AppSettingsStore(context);
                            for (SettingsProfile profile : appSettingsStore.getAll()) {
                                manager.clearApplicationUserData(
                                        adminComponent,
                                        profile.getPackageName(),
                                        context.getMainExecutor(),
                                        new ClearDataListener(context)
                                );
                            }
                        }

                        // User info is fetched by device id after registration. A 200 reply is
                        // saved, and a non-empty user name becomes the profile name when the app
                        // is device or profile owner.
                        HttpResponse getUserResponse = httpClient.fetchUserInfo(deviceId);
                        if (getUserResponse.getStatusCode() == 200) {
                            CurrentUser currentUser = CurrentUser.parse(getUserResponse.getBody());
                            PreferenceStore.saveUserInfo(context, currentUser);
                            if (!TextUtils.isEmpty(currentUser.getUser()) && isDoO) {
                                manager.setProfileName(PolicyAdminReceiver.getComponentName(context), currentUser.getUser());
                            }
                            // Only this path sets success; message carries the user name appended
                            // to the success toast.
                            state.success = true;
                            state.message = currentUser.getUser();
                        }
                    }
                } else {
                    state.errorCode = 1;
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("ChangeAccountFragment", e.getMessage());
                }
                // errorCode 3 has no case of its own in ChangeAccountResultRunnable and falls to
                // accountChangeFailed.
                state.errorCode = 3;
            }

            MdmApplication application = (MdmApplication) context;
            application.mainHandler.post(new ChangeAccountResultRunnable(this.fragmentRef, state));
        }
    }

    /**
     * Receives one callback per cleared package. On success it sets that package's restrictions to
     * null; otherwise it only logs the package name.
     */
    private static class ClearDataListener implements OnClearApplicationUserDataListener {

        /**
         * This is the application context from ChangeAccountTask, used to look up the policy
         * manager when the callback arrives.
         */
        private final Context context;

        ClearDataListener(Context context) {
            this.context = context;
        }

        @Override
        public void onApplicationUserDataCleared(@NonNull String packageName, boolean success) {
            if (success) {
                DevicePolicyManager manager = DevicePolicyUtils.getDevicePolicyManager(context);
                ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);
                manager.setApplicationRestrictions(adminComponent, packageName, null);
            } else {
                Log.e("ChangeAccountFragment", "Failed to clear app data on package: " + packageName);
            }
        }
    }

    private static class ChangeAccountResultRunnable implements Runnable {
        private final WeakReference<AccountChangeFragment> fragmentRef;
        private final TaskResult state;

        ChangeAccountResultRunnable(WeakReference<AccountChangeFragment> fragmentRef, TaskResult state) {
            this.fragmentRef = fragmentRef;
            this.state = state;
        }

        @Override
        public void run() {
            AccountChangeFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                // Status becomes 2 before branching, so a recreated view shows the form instead of
                // starting the change again.
                fragment.getState().status = 2;
                if (this.state.success) {
                    // The toast uses the application context because the activity is finished
                    // right after with RESULT_OK.
                    Toast.makeText(activity.getApplicationContext(), fragment.getString(StringIds.accountChanged) + " " + this.state.message, Toast.LENGTH_LONG).show();
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else if (!activity.isFinishing()) {
                    int message;
                    // Maps errorCode: 0 to connectionError, 1 to a login failure worded by which
                    // field is visible, and any other code to accountChangeFailed.
                    switch (this.state.errorCode) {
                        case 0:
                            message = StringIds.connectionError;
                            break;
                        case 1:
                            if (fragment.getEmailLayout().getVisibility() == View.VISIBLE) {
                                message = StringIds.emailLoginFailed;
                            } else {
                                message = StringIds.userLoginFailed;
                            }
                            break;
                        default:
                            message = StringIds.accountChangeFailed;
                            break;
                    }

                    // A title of 0 means the dialog has no title.
                    DialogHelper.showMessageDialog(activity, 0, message, false);

                    // Hides the progress and re-enables submit so the user can retry; skipped when
                    // the activity is finishing.
                    fragment.getLoadingView().setVisibility(View.GONE);
                    fragment.getSubmitButton().setEnabled(true);
                }
            }
        }
    }

    /**
     * Carries a task's outcome to its result runnable. It starts as a failure with errorCode 0 and
     * no message.
     */
    public static class TaskResult {
        boolean success = false;
        String message = null;
        int errorCode = 0;

        public TaskResult() {
        }
    }

    public static class DialogHelper {
        /**
         * A title of 0 skips setTitle, since 0 is never a valid resource id. With finishOnOk the
         * OK button finishes the activity; otherwise OK only dismisses the dialog.
         */
        public static void showMessageDialog(Activity activity, int title, int message, boolean finishOnOk) {
            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(activity);
            if (title != 0) {
                alertBuilder.setTitle(title);
            }

            alertBuilder.setMessage(message);
            if (finishOnOk) {
                alertBuilder.setPositiveButton("OK",
                        (dialog, which) -> activity.finish()
                );
            } else {
                alertBuilder.setPositiveButton("OK", null);
            }
            alertBuilder.show();
        }
    }
}
