/*
 * Collects a customer email, asks the activity-scoped ProvisioningViewModel to look the customer
 * up, and on success replaces the current screen with ProvisioningFragment. Submitting, by button
 * or the keyboard's Next action, checks the network and that the field is non-empty. It then shows
 * progress, disables input and records enrollment status before calling loadCustomer.
 * resultObserver watches the returned LiveData, hides progress, then either navigates or
 * re-enables input and shows a message.
 */
package app.ui;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.common.InputMethodHelper;
import app.common.CommonUtils;
import app.common.PreferenceStore;
import app.common.NetworkUtils;
import device.info.ErrorClearingWatcher;

import provisioning.viewmodel.OperationResult;
import provisioning.viewmodel.ProvisioningViewModel;

import com.welnera.mdm.ui.ProvisioningFragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

public class EmailEntryFragment extends Fragment {
    public static final String TAG = "u";
    // UI references.
    private ProgressBar progressBar;
    private Button submitButton;
    private TextInputLayout emailLayout;

    /**
     * Observer of the live data object that's passed around. Acts as a callback that's attached to
     * the LiveData, such that if its value is changed, the code in here will be executed.
     */
    private final Observer<OperationResult> resultObserver;

    private ProvisioningViewModel viewModel;

    public EmailEntryFragment() {
        EmailEntryFragment self = this;
        // Created once per fragment and passed to observe on every submission.
        this.resultObserver = result -> {
            self.setLoading(false);
            FragmentActivity activity = self.requireActivity();

            if (result != null && result.isSuccessful()) {
                // Navigation needs the host to implement Identifiable, whose getId gives the
                // container to replace. On other hosts a successful lookup leaves this screen
                // shown with inputs still disabled.
                if (activity instanceof Identifiable) {
                    int containerId = ((Identifiable) activity).getId();
                    // A null back stack name still records the transaction, so Back returns to
                    // this email screen.
                    String backStackName = null;
                    ProvisioningFragment fragment = ProvisioningFragment.newInstance();
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    AttrIds.fragmentEnter,
                                    AttrIds.fragmentExit,
                                    AttrIds.fragmentPopEnter,
                                    AttrIds.fragmentPopExit
                            )
                            .replace(containerId, fragment, ProvisioningFragment.TAG)
                            .addToBackStack(backStackName)
                            .commit();
                }
            } else {
                self.setInputsEnabled(true);
                // The title stays null, so showMessage shows no title. The view model's message is
                // preferred over the generic customerLookupFailed text.
                String message = null;
                String title = null;
                if (result != null && result.getMessage() != null) {
                    message = result.getMessage();
                } else {
                    message = activity.getString(StringIds.customerLookupFailed);
                }
                self.showMessage(title, message);
            }
        };
    }

    private void submit() {
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            showMessage(
                    requireContext().getString(StringIds.noNetworkTitle),
                    requireContext().getString(StringIds.noNetworkMessage)
            );
            return;
        }

        EditText emailEditText = emailLayout.getEditText();
        CharSequence email = Objects.requireNonNull(emailEditText).getText();
        // Empty input keeps focus on the field and puts the error on the layout, without starting
        // a lookup.
        if (TextUtils.isEmpty(email)) {
            emailEditText.requestFocus();
            emailLayout.setError(getString(StringIds.customerEmailRequired));
            return;
        }
        emailEditText.setError(null, null);

        setLoading(true);
        setInputsEnabled(false);
        // Enrollment status 1 is stored before the lookup is requested, whatever the lookup's
        // outcome.
        PreferenceStore.setEnrollmentStatus(this.requireContext(), 1, true);
        // Observing with the view lifecycle owner stops callbacks once the view is destroyed, so
        // the observer does not touch released views.
        viewModel
                .loadCustomer(emailEditText.getText().toString())
                .observe(getViewLifecycleOwner(), resultObserver);
    }

    public static EmailEntryFragment newInstance() {
        return new EmailEntryFragment();
    }

    /**
     * Disables/enables the input fields and their labels
     */
    private void setInputsEnabled(boolean enabled) {
        emailLayout.setEnabled(enabled);
        submitButton.setEnabled(enabled);
    }

    /**
     * Show or hide the progress bar
     * layout.
     */
    private void setLoading(boolean loading) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so nothing shifts when
        // it appears.
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows a message in an Alert Dialog
     */
    private void showMessage(String title, String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.requireContext());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(LayoutIds.emailEntryFragment, container, false);
        return view;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        FragmentActivity activity = this.requireActivity();

        this.submitButton = view.findViewById(ViewIds.emailSubmitButton);
        this.progressBar = view.findViewById(ViewIds.emailProgressBar);
        this.emailLayout = view.findViewById(ViewIds.emailEntryInputLayout);

        TextView version = view.findViewById(ViewIds.versionText);
        String versionName = CommonUtils.getAppVersionName(activity);
        version.setText("Version " + versionName);

        setLoading(false);
        setInputsEnabled(true);

        // Scoping to the activity returns the same view model instance to every fragment of that
        // activity.
        viewModel = new ViewModelProvider(activity).get(ProvisioningViewModel.class);

        // Show the soft keyboard
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );
        InputMethodHelper.toggleKeyboard(activity);

        EditText emailEditText = emailLayout.getEditText();
        emailEditText.addTextChangedListener(
                new ErrorClearingWatcher(emailLayout)
        );

        emailEditText.requestFocus();
        // The keyboard's Next action submits instead of moving focus, and returns true to consume
        // the action.
        emailEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                this.submit();
                return true;
            }
            return false;
        });

        this.submitButton.setOnClickListener(v -> this.submit());
    }
}
