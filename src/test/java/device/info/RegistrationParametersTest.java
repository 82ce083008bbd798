package device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PersistableBundle;

import app.common.CommonUtils;
import app.common.PreferenceStore;
import app.common.ProvisioningHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Registration parameters written by the provisioning paths under one name are read back, after
 * PreferenceStore saved and loaded them, by the readers that used another name for the same value.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationParametersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void provisioningBundleValuesSurviveSaveAndLoad() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("com.welnera.mdm.id", "4711");
        extras.putString("com.welnera.mdm.username", "jdoe");
        extras.putString("com.welnera.mdm.email", "jdoe@example.com");
        extras.putString("com.welnera.mdm.password", "secret");
        extras.putString("com.welnera.mdm.serverUrl", "http://127.0.0.1:8080/");
        PreferenceStore.saveRegistrationParameters(context, ProvisioningHelper.fromMdmBundle(extras));

        EnrollmentConfig loaded = PreferenceStore.loadRegistrationParameters(context);
        // The customer key is what the server lookups send (once read as device or auth token).
        assertEquals("4711", loaded.getCustomerId());
        assertEquals("jdoe", loaded.getUsername());
        assertEquals("jdoe@example.com", loaded.getEmail());
        assertEquals("secret", loaded.getPassword());
        assertEquals("http://127.0.0.1:8080/", loaded.getServerUrl());
        assertEquals("http://127.0.0.1:8080/", CommonUtils.getRegistrationUrl(context));
        assertEquals(3, loaded.getProvisioningMethod());
        assertTrue(loaded.isAutoEnroll());
    }

    @Test
    public void legacyBundleUserIsTheLoginName() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("username", "jdoe");
        extras.putString("enterpriseId", "LC0123");
        extras.putString("kme", "bulk");
        extras.putString("provisioningMode", "2");
        PreferenceStore.saveRegistrationParameters(context, ProvisioningHelper.fromLegacyBundle(extras));

        EnrollmentConfig loaded = PreferenceStore.loadRegistrationParameters(context);
        assertEquals("jdoe", loaded.getUserId());
        assertEquals("LC0123", loaded.getEnterpriseId());
        assertEquals(2, loaded.getProvisioningMethod());
        assertEquals(2, loaded.getProvisioningMode());
    }
}
