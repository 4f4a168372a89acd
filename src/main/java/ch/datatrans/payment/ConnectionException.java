/*
 * Thrown when posting to the server fails with an IOException, or by PaymentProcess.createError.
 * handleError offers a retry for it instead of ending the process.
 */
package ch.datatrans.payment;

/**
 * The payment server could not be reached.
 */
public class ConnectionException extends RuntimeException
{
    public ConnectionException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
