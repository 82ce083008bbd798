/*
 * Shows a non-cancelable dialog with the message passed to newInstance and one button labelled
 * messageDialogButton. The click goes, with the dialogId constant and its which value, to a
 * DialogActionListener resolved in onCreate from the parent fragment or else the host activity.
 */
package app.ui;

import app.resources.StringIds;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MessageDialogFragment extends DialogFragment {

    /**
     * Every instance reports its click under this same id.
     */
    public static final String dialogId = "e0";

    private DialogActionListener listener;

    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A parent fragment is preferred over the activity. A host without DialogActionListener
        // fails with ClassCastException before any dialog is built.
        try {
            if (getParentFragment() != null) {
                listener = (DialogActionListener) getParentFragment();
            } else if (getActivity() != null) {
                listener = (DialogActionListener) getActivity();
            } else {
                throw new IllegalArgumentException("Must be attached to Activity or Fragment.");
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogListener interface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires the fragment to come from newInstance, since getArguments is used here without
        // a null check.
        String message = getArguments().getString("message");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setMessage(message);
        builder.setPositiveButton(
                StringIds.messageDialogButton,
                (dialog, which) ->
                        listener.onDialogButtonClick(dialogId, which)
        );
        // Set on the fragment so the dialog closes only through its button, not by back press or
        // outside tap.
        setCancelable(false);
        return builder.create();
    }
}
