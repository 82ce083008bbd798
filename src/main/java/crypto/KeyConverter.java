package crypto;

import app.signing.KeySource;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

class KeyConverter {
    /**
     * A Key is returned as is and raw bytes are wrapped; any other type, including null, throws.
     */
    static Key toKey(KeySource keySource) {
        if (keySource.getKey() instanceof Key) {
            return (Key) keySource.getKey();
        }

        if (keySource.getKey() instanceof byte[]) {
            return new SecretKeySpec((byte[]) keySource.getKey(), "ENC");
        }

        throw new IllegalArgumentException("unknown generic key type");
    }
}
