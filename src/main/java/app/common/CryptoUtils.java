/*
 * Static, stateless helpers: SHA-256 of a string as lowercase hex, 32 fresh SecureRandom bytes,
 * and X.509 certificate parsing; the hashing and parsing methods return null on failure rather
 * than throwing.
 */
package app.common;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CryptoUtils {

    public static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so a non-ASCII input is hashed in that
            // encoding.
            byte[] hash = digest.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Adding 256 forces a three-digit hex string whose leading 1 is then dropped,
                // which leaves two zero-padded digits: 0x0A gives 266, then "10a", then "0a".
                String hex = Integer.toString((b & 0xff) + 256, 16).substring(1);
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            Log.e("SecurityUtils", msg);
            return null;
        }
    }

    public static byte[] generateRandomBytes() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static X509Certificate parseCertificate(byte[] certBytes) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certBytes));
        } catch (CertificateException e) {
            // Malformed or unsupported certificate bytes yield null, so callers must check the
            // result.
            return null;
        }
    }
}
