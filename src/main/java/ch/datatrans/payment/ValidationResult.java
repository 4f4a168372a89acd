package ch.datatrans.payment;

/**
 * Holds the result of a validation process.
 */
final class ValidationResult
{
    /** Whether valid. */
    private boolean valid;

    /** The message. */
    private String message;

    /**
     * Inits the result.
     * @param valid whether valid
     * @param message the message
     */
    ValidationResult(final boolean valid, final String message)
    {
        super();
        this.valid = valid;
        this.message = message;
    }

    /**
     * Returns whether valid.
     * @return whether valid
     */
    boolean getValid()
    {
        return this.valid;
    }

    /**
     * Returns the message.
     * @return the message
     */
    String getMessage()
    {
        return this.message;
    }
}
