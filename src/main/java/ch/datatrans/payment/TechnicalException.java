/*
 * An unchecked exception that carries a message together with its cause.
 */
package ch.datatrans.payment;

/**
 * A failure of the library itself.
 */
public class TechnicalException extends RuntimeException
{
    public TechnicalException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
