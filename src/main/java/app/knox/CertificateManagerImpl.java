/*
 * Installs, looks up and deletes certificates through Knox CertificateProvisioning, which is
 * obtained once in the constructor and shared by every method. Each operation first reads the
 * credential storage status. installCertificate and hasCertificate throw unless that status is 1,
 * while the two removal methods silently do nothing. The caller's store number is turned into a
 * Knox keystore code by toKeystoreType.
 */
package app.knox;

import app.config.CertificatePolicy;

import app.common.CryptoUtils;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;

import java.security.cert.X509Certificate;
import java.util.List;

public class CertificateManagerImpl
    implements CertificatePolicy {

    private final CertificateProvisioning provisioning;

    /**
     * Create a {@link CertificateManagerImpl} object, initialising the
     * certificate provisioning field.
     *
     * @param context the application context
     */
    public CertificateManagerImpl(final Context context) {
        provisioning = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning();
    }

    /**
     * Scans the keystore's certificates and returns the first one whose alias equals the given
     * alias, or null when none match.
     */
    private CertificateInfo findCertificate(CertificateProvisioning provisioning, int keystore, String alias) {
        List<CertificateInfo> certificates = provisioning.getCertificatesFromKeystore(keystore);
        for (CertificateInfo cert : certificates) {
            if (alias.equals(cert.getAlias())) {
                return cert;
            }
        }
        return null;
    }

    /**
     * Store 1 maps to keystore 2, and every other value, such as 0 or 3, maps to 4.
     */
    private int toKeystoreType(int store) {
        return store == 1 ? 2 : 4;
    }

    @Override
    public boolean installCertificate(int store, byte[] certificate, String alias, String password) throws Exception {
        if (1 != provisioning.getCredentialStorageStatus()) {
            throw new Exception("Could not access certificate keystore");
        }
        // The certificate bytes are installed as a PKCS12 bundle under the given alias and
        // password, and the Knox call's boolean is returned as is.
        return provisioning.installCertificateToKeystore("PKCS12", certificate, alias, password, toKeystoreType(store));
    }

    @Override
    public void removeCertificate(final byte[] certificate) {
        if (1 == provisioning.getCredentialStorageStatus()) {
            X509Certificate x509Certificate = CryptoUtils.parseCertificate(certificate);
            provisioning.deleteCertificateFromKeystore(new CertificateInfo(x509Certificate), 1);
        }
    }

    @Override
    public boolean hasCertificate(final byte[] certificate) throws Exception {
        if (1 != provisioning.getCredentialStorageStatus()) {
            throw new Exception("Could not access certificate keystore");
        }
        X509Certificate x509Certificate = CryptoUtils.parseCertificate(certificate);
        // A payload that does not parse as X509 is reported as an exception rather than as false.
        if (x509Certificate == null) {
            throw new Exception("The payload does not contain a valid X509 certificate");
        }
        String name = x509Certificate.getIssuerDN().getName();
        return provisioning.installCertificateToKeystore("CERT", certificate, name, "", 1);
    }

    @Override
    public void setCertificateState(int store, String alias) {
        if (1 == provisioning.getCredentialStorageStatus()) {
            int keystore = toKeystoreType(store);
            // Removes the certificate found under the alias in the mapped keystore; an unmatched
            // alias leaves everything as it is.
            CertificateInfo cert = findCertificate(provisioning, keystore, alias);
            if (cert != null) {
                provisioning.deleteCertificateFromKeystore(cert, keystore);
            }
        }
    }
}
