package asn1.oid;

import asn1.ObjectIdentifier;

public interface OidConstants {

    /**
     * Constants are built from one another, so each one must be declared after the constant it
     * branches from.
     */
    ObjectIdentifier etsiRoot =
            new ObjectIdentifier("0.4.0.127.0.7");

    ObjectIdentifier etsiOid1      = etsiRoot.branch("1.1");

    ObjectIdentifier etsiOid4      = etsiOid1.branch("4.1");

    ObjectIdentifier etsiOid4_1    = etsiOid4.branch("1");

    ObjectIdentifier etsiOid4_2    = etsiOid4.branch("2");

    ObjectIdentifier etsiOid4_3    = etsiOid4.branch("3");

    ObjectIdentifier etsiOid4_4    = etsiOid4.branch("4");

    ObjectIdentifier etsiOid4_5    = etsiOid4.branch("5");

    ObjectIdentifier etsiOid4_6    = etsiOid4.branch("6");
}
