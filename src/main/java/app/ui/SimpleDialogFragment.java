/*
 * Shows the fixed simpleDialogMessage in a non-cancelable dialog with one button labelled
 * dialogPositive. That button's click goes, with the dialogId constant, to the
 * DialogActionListener found in onCreate on the parent fragment or else the host activity.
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
 * Dialog with a message and a single button.
 * The button click is handled by the implementor of the DialogActionListener interface.
 */
public class SimpleDialogFragment extends DialogFragment {

    public static final String dialogId = "M";

    protected DialogActionListener listener;

    /**
     * Takes no arguments; the message, button label and id are all fixed.
     */
    public static SimpleDialogFragment newInstance() {
        return new SimpleDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A parent fragment takes priority over the activity; a host without the interface
            // fails here in onCreate.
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
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setMessage(StringIds.simpleDialogMessage);
        // Registered as the negative button, so the listener receives
        // DialogInterface.BUTTON_NEGATIVE as which, whatever the label says.
        builder.setNegativeButton(
                StringIds.dialogPositive,
                (dialog, which) ->
                        listener.onDialogButtonClick(dialogId, which)
        );
        // Back presses and outside taps do not dismiss the dialog, so it closes only through its
        // single button.
        setCancelable(false);
        return builder.create();
    }
}
