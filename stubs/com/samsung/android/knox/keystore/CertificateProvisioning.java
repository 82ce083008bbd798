// Stand-in for the Samsung Knox SDK's CertificateProvisioning (not served by any registry): keystores
// that keep the certificates the app installs. The credential storage of the stand-in device is
// unlocked (status 1).
package com.samsung.android.knox.keystore;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificateProvisioning {
    private final Map<Integer, List<CertificateInfo>> keystores = new HashMap<>();

    public int getCredentialStorageStatus() {
        return 1;
    }

    private List<CertificateInfo> keystore(int keystore) {
        List<CertificateInfo> certificates = keystores.get(keystore);
        if (certificates == null) {
            certificates = new ArrayList<>();
            keystores.put(keystore, certificates);
        }
        return certificates;
    }

    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        return new ArrayList<>(keystore(keystore));
    }

    /**
     * type "CERT" takes an X.509 certificate, "PKCS12" a PKCS#12 file opened with password. Data that
     * does not open is refused (false).
     */
    public boolean installCertificateToKeystore(String type, byte[] data, String name, String password, int keystore) {
        try {
            Certificate certificate;
            boolean hasPrivateKey = false;
            if ("PKCS12".equals(type)) {
                KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
                pkcs12.load(new ByteArrayInputStream(data), password != null ? password.toCharArray() : new char[0]);
                String alias = pkcs12.aliases().nextElement();
                certificate = pkcs12.getCertificate(alias);
                hasPrivateKey = pkcs12.isKeyEntry(alias);
            } else {
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            }
            keystore(keystore).add(new CertificateInfo(certificate, name, hasPrivateKey));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Removes the entries whose alias, or else whose certificate, matches. */
    public boolean deleteCertificateFromKeystore(CertificateInfo certificate, int keystore) {
        List<CertificateInfo> certificates = keystore(keystore);
        for (CertificateInfo entry : new ArrayList<>(certificates)) {
            boolean sameAlias = certificate.getAlias() != null && certificate.getAlias().equals(entry.getAlias());
            boolean sameCertificate = certificate.getAlias() == null && certificate.getCertificate() != null
                    && certificate.getCertificate().equals(entry.getCertificate());
            if (sameAlias || sameCertificate) {
                certificates.remove(entry);
            }
        }
        return true;
    }
}
