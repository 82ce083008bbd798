package app.signing;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public interface ByNameResolver
{
    /**
     * Looks up an AlgorithmIdentifier by its name.
     */
    AlgorithmIdentifier findByName(String name);

}
