/*
 * Builds a non-cancelable dialog titled locationTrackingTitle. Its body is locationTrackingMessage
 * formatted with the customer argument and then parsed as HTML. Both buttons go to a
 * DialogActionListener taken in onCreate from the parent fragment, or else the host activity.
 */
package app.ui;

import app.resources.StringIds;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Dialog showing a message built from the customer name, with two buttons.
 * <p>
 * Both button clicks are reported to the DialogActionListener under the
 * identifier "LocationTrackingDialog".
 */
public class LocationTrackingDialogFragment extends DialogFragment {

    private DialogActionListener listener;

    public static LocationTrackingDialogFragment newInstance(String customer) {
        Bundle args = new Bundle();
        args.putString("customer", customer);
        LocationTrackingDialogFragment fragment = new LocationTrackingDialogFragment();
        fragment.setArguments(args);
        // Non-cancelable is set here on the fragment and again on the builder, so back presses and
        // outside taps leave the dialog open.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A host that does not implement DialogActionListener fails in onCreate; one with neither
        // parent nor activity gets IllegalArgumentException.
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

        // requireArguments throws if the fragment was not built by newInstance. A missing customer
        // value becomes an empty string, so formatting still succeeds.
        String customer = requireArguments().getString("customer", "");
        String message = getString(StringIds.locationTrackingMessage, customer);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(StringIds.locationTrackingTitle);
        // Html.fromHtml with a flags argument exists from API 24 (N); older releases need the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            builder.setMessage(Html.fromHtml(message));
        }
        // Both buttons report under the same identifier, so the listener separates them by which,
        // the positive or negative button constant.
        builder.setPositiveButton(
                StringIds.locationTrackingPositive,
                (dialog, which) ->
                        listener.onDialogButtonClick("LocationTrackingDialog", which)
        );
        builder.setNegativeButton(
                StringIds.locationTrackingNegative,
                (dialog, which) ->
                        listener.onDialogButtonClick("LocationTrackingDialog", which)
        );
        builder.setCancelable(false);
        return builder.create();
    }
}
