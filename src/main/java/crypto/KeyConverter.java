/*
 * Turns a Bouncy Castle GenericKey into a JCA Key for use with javax.crypto.
 */
package crypto;

import org.bouncycastle.operator.GenericKey;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

class KeyConverter {
    static Key toKey(GenericKey keySource) {
        if (keySource.getRepresentation() instanceof Key) {
            return (Key) keySource.getRepresentation();
        }

        if (keySource.getRepresentation() instanceof byte[]) {
            // Raw bytes are wrapped in a SecretKeySpec labelled "ENC"; any other representation
            // type throws.
            return new SecretKeySpec((byte[]) keySource.getRepresentation(), "ENC");
        }

        throw new IllegalArgumentException("unknown generic key type");
    }
}
