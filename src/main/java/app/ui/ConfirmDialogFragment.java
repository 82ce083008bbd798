/*
 * Shows a non-cancelable confirmation dialog whose id and message come from the arguments set by
 * newInstance. When those are absent it uses the dialogId constant and the confirmDialogMessage
 * string. In onCreate it resolves a DialogActionListener from the parent fragment, or else the
 * host activity. Both buttons forward their which value together with the id, so the listener can
 * tell them apart.
 */
package app.ui;

import app.resources.StringIds;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Dialog with a message and two buttons.
 * Button clicks are reported to the DialogActionListener under the dialog id
 * passed to newInstance.
 */
public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Default id, used when there are no arguments or no "dialogId" value.
     */
    public static final String dialogId = "n0";
    protected DialogActionListener listener;

    public static ConfirmDialogFragment newInstance(String dialogId, String message) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("dialogId", dialogId);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A parent fragment takes priority over the activity. A host without DialogActionListener
        // fails here in onCreate rather than at the first click.
        try {
            if (getParentFragment() != null) {
                listener = (DialogActionListener) getParentFragment();
            } else if (getActivity() != null) {
                listener = (DialogActionListener) getActivity();
            } else {
                throw new IllegalArgumentException("Must be attached to Activity or Fragment.");
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment or activity must implement DialogListener interface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        String dialogId = ConfirmDialogFragment.dialogId;
        String message = requireContext().getString(StringIds.confirmDialogMessage);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString returns the default both for a missing key and for a stored null,
            // so newInstance(null, null) still shows confirmDialogMessage under the default id.
            dialogId = args.getString("dialogId", ConfirmDialogFragment.dialogId);
            message = args.getString("message", requireContext().getString(StringIds.confirmDialogMessage));
        }

        final String id = dialogId;
        builder.setMessage(message);
        builder.setPositiveButton(
                StringIds.dialogPositive,
                (dialog, which) ->
                        listener.onDialogButtonClick(id, which)
        );
        builder.setNegativeButton(
                StringIds.dialogNegative,
                (dialog, which) ->
                        listener.onDialogButtonClick(id, which)
        );
        // Set on the fragment so back presses and outside taps do not close the dialog; only the
        // buttons do.
        setCancelable(false);
        return builder.create();
    }
}
