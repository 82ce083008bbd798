package com.welnera.mdm.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.common.KnoxHelper;
import app.common.PreferenceStore;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Knox licence activation is refused (the app holds no valid key here). The refusal reaches the app as
 * the device's KNOX_LICENSE_STATUS broadcast: the setup screens read it as a failure, and the receiver
 * records the error so that no premium feature is offered.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseStatusReceiverTest {

    @Test
    public void refusedActivationIsRecordedAsLicenceError() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.setEnrollmentStatus(app, 2, false);
        // What the setup screen does with the key the server sent.
        KnoxHelper.storeLicenseKey(app, "KPEKey", "KEY-1");
        KnoxEnterpriseLicenseManager.getInstance(app).activateLicense("KEY-1");
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent status = sent.get(sent.size() - 1);
        assertEquals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS", status.getAction());
        assertFalse(KnoxHelper.isLicenseSuccess(status));

        SharedPreferences licence = app.getSharedPreferences("samsungKpeLicense", 0);
        assertEquals(201, licence.getInt("licenseErrorCode", -1));
        assertEquals(800, licence.getInt("licenseResultType", -1));
        assertFalse(KnoxHelper.isPremiumKey(app));
    }
}
