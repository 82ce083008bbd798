/*
 * RuntimeException that stores the cause given to its constructor and returns it from getCause.
 */
package app.signing;

public class ChainedRuntimeException extends RuntimeException
{
    private Throwable cause;

    public ChainedRuntimeException(String message, Throwable cause)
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
