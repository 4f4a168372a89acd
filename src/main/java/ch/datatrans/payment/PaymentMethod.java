/*
 * Base of all payment methods. It holds only the type, which PaymentGateway sends as paymentmethod
 * and PaymentProcess checks to choose the MELRIVEL path.
 */
package ch.datatrans.payment;

/**
 * A payment method.
 */
public class PaymentMethod
{
    /** Shared counters of the library's classes. */
    public static int pinCounter;
    public static int counter;
    public static int checkFlag;

    /** The type. */
    private final PaymentMethodType type;

    /**
     * Inits the payment method.
     * @param type The type.
     */
    public PaymentMethod(final PaymentMethodType type)
    {
        // A null type is accepted, and then no paymentmethod value is sent, because add skips
        // null.
        this.type = type;
    }

    public PaymentMethodType getType()
    {
        return this.type;
    }
}
