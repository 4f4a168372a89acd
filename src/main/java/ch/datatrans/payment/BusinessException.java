/*
 * Thrown when the server's answer carries an error field, or by PaymentProcess.createPaymentError.
 * handleError ends the process with ERROR for it.
 */
package ch.datatrans.payment;

/**
 * The payment server has declined the request.
 */
public class BusinessException extends RuntimeException
{
    public BusinessException(final String message)
    {
        super(message);
    }
}
