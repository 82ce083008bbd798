package principal;

import summary.CertificateSummary;

import records.CertificateRecord;

import store.CertificateStore;

import asn1.ObjectIdentifier;

public class PrincipalLookup {

    /**
     * Tries name as a registered name first, then as an OID. Answers null when neither matches or
     * when name is not a valid OID.
     */
    public static CertificateSummary lookup(final String name) {
        CertificateRecord cr = CertificateStore.byName(name);
        if (cr == null) {
            try {
                cr = CertificateStore.byOid(new ObjectIdentifier(name));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (cr == null) {
            return null;
        }
        return new CertificateSummary(name, cr.getCurve(), cr.getGenerator(), cr.getOrder(), cr.getCofactor(), cr.getSeed());
    }
}
