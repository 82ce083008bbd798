// Stand-in for the Samsung Knox SDK's CertificateInfo (not served by any registry): a certificate of a
// keystore with its alias.
package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

public class CertificateInfo {
    private final Certificate certificate;
    private String alias;
    private boolean hasPrivateKey;

    public CertificateInfo(Certificate certificate) {
        this.certificate = certificate;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public String getAlias() {
        return alias;
    }

    public boolean getHasPrivateKey() {
        return hasPrivateKey;
    }
}
