package principal;

import holders.CertificateHolder;

import encoding.EncodableObject;

import java.io.IOException;
import java.security.Principal;

import asn1.NameHolder;

public class X500Principal2
        extends EncodableObject
        implements Principal {

    public X500Principal2(final CertificateHolder certHolder) {
        // The holder's primitive form must be a NameHolder; otherwise the cast throws
        // ClassCastException.
        super((NameHolder) certHolder.toPrimitive());
    }

    // From Principal
    @Override
    public String getName() {
        return toString();
    }

    @Override
    public byte[] getEncoded() {
        try {
            return encode("DER");
        } catch (IOException e1) {
            // getEncoded cannot throw IOException, so an encoding failure is rethrown unchecked,
            // keeping only its message text.
            throw new RuntimeException(e1.toString());
        }
    }
}
