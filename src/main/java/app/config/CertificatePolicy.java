/*
 * Contract for checking, installing and removing certificates by fingerprint, and for setting a
 * certificate's state by alias.
 */
package app.config;

public interface CertificatePolicy {
    boolean hasCertificate(byte[] fingerprint) throws Exception;

    boolean installCertificate(int kind, byte[] keyData, String certData, String passphrase) throws Exception;

    void removeCertificate(byte[] fingerprint);

    void setCertificateState(int state, String alias);
}
