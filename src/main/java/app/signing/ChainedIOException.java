/*
 * IOException that keeps its cause in a private field, which getCause returns instead of the
 * superclass's cause.
 */
package app.signing;

import java.io.IOException;

public class ChainedIOException extends IOException
{
    private Throwable cause;

    public ChainedIOException(String message, Throwable cause)
    {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause()
    {
        return cause;
    }

}
