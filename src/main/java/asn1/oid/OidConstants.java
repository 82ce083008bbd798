/*
 * Builds a chain of ASN.1 object identifiers under 0.4.0.127.0.7. etsiOid1 is 0.4.0.127.0.7.1.1,
 * etsiOid4 appends 4.1, and etsiOid4_1 to etsiOid4_6 append 1 to 6, so etsiOid4_2 is
 * 0.4.0.127.0.7.1.1.4.1.2.
 */
package asn1.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface OidConstants {

    ASN1ObjectIdentifier etsiRoot =
            new ASN1ObjectIdentifier("0.4.0.127.0.7");

    ASN1ObjectIdentifier etsiOid1      = etsiRoot.branch("1.1");

    ASN1ObjectIdentifier etsiOid4      = etsiOid1.branch("4.1");

    ASN1ObjectIdentifier etsiOid4_1    = etsiOid4.branch("1");

    ASN1ObjectIdentifier etsiOid4_2    = etsiOid4.branch("2");

    ASN1ObjectIdentifier etsiOid4_3    = etsiOid4.branch("3");

    ASN1ObjectIdentifier etsiOid4_4    = etsiOid4.branch("4");

    ASN1ObjectIdentifier etsiOid4_5    = etsiOid4.branch("5");

    ASN1ObjectIdentifier etsiOid4_6    = etsiOid4.branch("6");
}
