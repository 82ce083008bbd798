package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import app.common.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Values the stores write under one name are read back under the same one.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFieldNamesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void certificateConfigurationKeepsVersionAndStatus() throws Exception {
        CertificateConfiguration parsed = CertificateConfiguration.parseConfiguration(XmlUtils.parseDocument(
                "<CertificateConfiguration><ConfigUUID>c1</ConfigUUID><ConfigVersion>3</ConfigVersion>"
                        + "<ConfigDisplayName>VPN CA</ConfigDisplayName><CertificateUUID>k1</CertificateUUID>"
                        + "</CertificateConfiguration>").getDocumentElement());
        parsed.setVersion2(1);
        ConfigurationStore store = new ConfigurationStore(context);
        store.insertCertificate(parsed);

        CertificateConfiguration stored = store.getCertificateByUuid("c1");
        assertNotNull(stored);
        assertEquals(3, stored.getKind());
        assertEquals("VPN CA", stored.getUrl());
        // getAllProfiles reports a certificate in status 1 as pending.
        assertEquals(1, stored.getVersion2());
        assertEquals(1, store.getCertificates().get(0).getVersion2());
    }

    @Test
    public void downloadIdFindsTheManagedApp() {
        AppManifest app = AppManifest.parseManifest("<App><Id>com.example.notes</Id><Version>1.0</Version></App>");
        app.setCreatedTime(42L);
        ManagedAppStore store = new ManagedAppStore(context);
        store.insert(app);

        AppManifest found = store.getByDownloadId(42L);
        assertNotNull(found);
        assertEquals("com.example.notes", found.getId());
        assertEquals(42L, store.getByPackageName("com.example.notes").getCreatedTime());
    }
}
