package app.ui;

import app.resources.StringIds;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import g2.b_2;

/**
 * Dialog with a message and a single button.
 * The button click is handled by the implementor of the DialogActionListener interface.
 */
public class SimpleDialogFragment extends DialogFragment {

    public static final String dialogId = "M";

    protected DialogActionListener listener;

    public static SimpleDialogFragment newInstance() {
        return new SimpleDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        b_2 builder = new b_2(requireContext());
        builder.g(StringIds.simpleDialogMessage);
        builder.i(
                StringIds.dialogPositive,
                (DialogInterface.OnClickListener) (dialog, which) ->
                        listener.onDialogButtonClick(dialogId, which)
        );
        builder.w(false);
        return builder.a();
    }
}
