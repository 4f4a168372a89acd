/*
 * Wraps the name-to-value fields that PaymentGateway.submitRegistration parsed from the server's
 * answer. It gives named access to the alias and the transaction id, and hands on the whole map as
 * details.
 */
package ch.datatrans.payment;

import java.util.Map;

/**
 * The payment server's answer to an authorization or registration.
 */
final class AuthResponse
{
    /** The fields of the answer. */
    private final Map<String, String> fields;

    /**
     * Inits the response.
     * @param fields The fields of the answer.
     */
    AuthResponse(final Map<String, String> fields)
    {
        // The map is kept rather than copied, so getDetails returns this same instance. A field
        // the server did not send reads as null.
        this.fields = fields;
    }

    String getAlias()
    {
        return this.fields.get(PaymentGateway.ALIAS);
    }

    String getTransactionId()
    {
        return this.fields.get(PaymentGateway.TRANSACTION_ID);
    }

    Map<String, String> getDetails()
    {
        return this.fields;
    }
}
