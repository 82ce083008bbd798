/*
 * Wraps an output stream and reports the algorithm identifier and key that go with it.
 */
package app.signing;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.GenericKey;

public interface StreamSigner
{
    OutputStream wrapOutput(OutputStream output);

    AlgorithmIdentifier getParameters();

    GenericKey getKey();

}
