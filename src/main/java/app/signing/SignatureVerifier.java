/*
 * Answers whether a signature matches a message, both given as bytes.
 */
package app.signing;

public interface SignatureVerifier
{
    boolean verify(byte[] message, byte[] signature);

}
