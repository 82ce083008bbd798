package app.signing;

import java.io.OutputStream;

/**
 * Callers write the data to be signed through the stream from wrapOutput.
 */
public interface StreamSigner
{
    OutputStream wrapOutput(OutputStream output);

    X4.a_2 getParameters();

    KeySource getKey();

}
