/*
 * Gives an integer rank to an algorithm, given by identifier or object identifier.
 */
package app.signing;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public interface ItemRanker
{
    int rankOf(AlgorithmIdentifier algorithmIdentifier);

    int rankOf(ASN1ObjectIdentifier digestAlgorithm);

}
