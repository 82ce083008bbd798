/*
 * Lets a BouncyCastle X500Name serve as a java.security.Principal by rebuilding it as an X509Name,
 * whose string form becomes the principal's name.
 */
package principal;

import org.bouncycastle.asn1.x500.X500Name;

import org.bouncycastle.asn1.x509.X509Name;

import java.io.IOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1Sequence;

public class X500Principal2
        extends X509Name
        implements Principal {

    public X500Principal2(final X500Name certHolder) {
        // The holder's primitive form must be an ASN1Sequence; otherwise the cast throws
        // ClassCastException.
        super((ASN1Sequence) certHolder.toASN1Primitive());
    }

    // From Principal
    @Override
    public String getName() {
        return toString();
    }

    @Override
    public byte[] getEncoded() {
        try {
            return getEncoded("DER");
        } catch (IOException e1) {
            // The checked IOException from DER encoding is rethrown as an unchecked exception
            // carrying only the exception's text.
            throw new RuntimeException(e1.toString());
        }
    }
}
