// Stand-in for the Samsung Knox SDK's CertificateProvisioning (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.keystore;

import java.util.List;

public class CertificateProvisioning {
    public int getCredentialStorageStatus() {
        throw new SecurityException("Knox licence not activated");
    }

    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean installCertificateToKeystore(String type, byte[] data, String name, String password, int keystore) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean deleteCertificateFromKeystore(CertificateInfo certificate, int keystore) {
        throw new SecurityException("Knox licence not activated");
    }
}
