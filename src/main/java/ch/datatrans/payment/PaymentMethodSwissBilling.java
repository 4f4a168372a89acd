/*
 * An invoice payment whose type is fixed to SWISS_BILLING and which keeps the billing data string.
 */
package ch.datatrans.payment;

/**
 * A payment on invoice, with the customer's billing data.
 */
public class PaymentMethodSwissBilling extends PaymentMethod
{
    /** The billing data. */
    private final String billingData;

    /**
     * Inits the payment method.
     * @param billingData The billing data.
     */
    public PaymentMethodSwissBilling(final String billingData)
    {
        super(PaymentMethodType.SWISS_BILLING);
        this.billingData = billingData;
    }

    public String getBillingData()
    {
        return this.billingData;
    }
}
