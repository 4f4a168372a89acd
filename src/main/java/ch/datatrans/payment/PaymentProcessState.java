package ch.datatrans.payment;

/**
 * The states of a payment process.
 */
public enum PaymentProcessState
{
    /** The process has been started. */
    STARTED,
    /** The transaction is authorized and waits for its completion. */
    BEFORE_COMPLETION,
    /** The transaction is being completed. */
    IN_COMPLETION,
    /** The process has ended successfully. */
    COMPLETED,
    /** The process has been canceled. */
    CANCELED,
    /** The process has ended with an error. */
    ERROR
}
