/*
 * The payment method types, which are looked up by exact name when the server or the page names
 * one.
 */
package ch.datatrans.payment;

/**
 * The payment method types.
 */
public enum PaymentMethodType
{
    VISA,
    MASTERCARD,
    SWISS_BILLING,
    MELRIVEL;

    /**
     * Returns the type with the given identifier.
     * @param identifier The identifier.
     * @return The type, or null if there is none.
     */
    public static PaymentMethodType getPaymentMethodTypeByIdentifier(final String identifier)
    {
        // Matches the constant's name case-sensitively, so "visa" and null both give null.
        // handleTransaction then builds an alias method with a null type.
        for (final PaymentMethodType type : values())
        {
            if (type.name().equals(identifier))
            {
                return type;
            }
        }
        return null;
    }
}
