package com.welnera.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.ui.ConfirmDialogFragment;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A managed Google account that can't be added leads setup to the enterprise account error dialog. */
@RunWith(RobolectricTestRunner.class)
public class EmmSetupAccountTest {

    @Test
    public void failedAccountAddAsksToRetry() throws Exception {
        ProcessSingletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = PolicyAdminReceiver.getComponentName(app);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        EmmSetupActivity activity = Robolectric.buildActivity(EmmSetupActivity.class).setup().get();

        activity.registerAccount("user-token");

        String shown = null;
        for (int i = 0; i < 500 && !"enterpriseAccountError".equals(shown); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The newest of the confirm dialogs (setup may already have asked about Play services)
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.dialogId);
            shown = dialog != null ? dialog.requireArguments().getString("dialogId") : null;
            Thread.sleep(20);
        }
        assertEquals("enterpriseAccountError", shown);
    }
}
