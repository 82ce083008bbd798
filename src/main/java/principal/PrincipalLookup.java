/*
 * Resolves a named elliptic curve to a BouncyCastle parameter spec. The text is tried first as a
 * curve name and then as a dotted OID, and the spec keeps the text exactly as given.
 */
package principal;

import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

import org.bouncycastle.asn1.x9.X9ECParameters;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class PrincipalLookup {

    public static ECNamedCurveParameterSpec lookup(final String name) {
        X9ECParameters cr = ECNamedCurveTable.getByName(name);
        if (cr == null) {
            try {
                cr = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(name));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (cr == null) {
            return null;
        }
        return new ECNamedCurveParameterSpec(name, cr.getCurve(), cr.getG(), cr.getN(), cr.getH(), cr.getSeed());
    }
}
