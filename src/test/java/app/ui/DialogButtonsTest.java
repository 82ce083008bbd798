package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.resources.StringIds;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.ui.LocationPromptActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's two-button dialogs put their approving answer on the positive button, the one their
 * listeners take as approval.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogButtonsTest {
    private LocationPromptActivity activity;

    @Before
    public void openLocationPrompt() throws Exception {
        ProcessSingletons.reset();
        activity = Robolectric.buildActivity(LocationPromptActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button positiveButton(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void allowingLocationTrackingIsRecordedAsApproved() {
        Button allow = positiveButton("LocationTrackingDialog");
        assertEquals(activity.getString(StringIds.locationTrackingPositive), allow.getText().toString());

        allow.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSharedPreferences("SystemState", 0).getBoolean("locationTrackingApproved", false));
    }

    @Test
    public void confirmDialogAnswersOkOnThePositiveButton() {
        ConfirmDialogFragment.newInstance("checkInError", null).show(activity.getSupportFragmentManager(), ConfirmDialogFragment.dialogId);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(StringIds.dialogPositive), positiveButton(ConfirmDialogFragment.dialogId).getText().toString());
    }

    @Test
    public void checkInErrorDialogStaysOpenOnBack() {
        ConfirmDialogFragment.newInstance("checkInError", null).show(activity.getSupportFragmentManager(), ConfirmDialogFragment.dialogId);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.dialogId);

        fragment.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fragment.getDialog() != null && fragment.getDialog().isShowing());
    }
}
