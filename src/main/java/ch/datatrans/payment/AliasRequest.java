/*
 * Holds the merchant, currency and payment method for registering a method without a payment. The
 * alias constructor of PaymentProcess takes its method. start and getMerchantId use its currency
 * and merchant when there is no Payment.
 */
package ch.datatrans.payment;

/**
 * A request to register a payment method for later payments with its alias.
 */
public class AliasRequest
{
    /** The merchant id. */
    private final String merchantId;

    /** The currency code. */
    private final String currency;

    /** The payment method to register. */
    private final PaymentMethod paymentMethod;

    /**
     * Inits the request.
     * @param merchantId The merchant id.
     * @param currency The currency code.
     * @param paymentMethod The payment method to register.
     */
    public AliasRequest(final String merchantId, final String currency, final PaymentMethod paymentMethod)
    {
        // Nothing is checked here. Every value is kept exactly as given.
        this.merchantId = merchantId;
        this.currency = currency;
        this.paymentMethod = paymentMethod;
    }

    public String getMerchantId()
    {
        return this.merchantId;
    }

    public String getCurrency()
    {
        return this.currency;
    }

    public PaymentMethod getPaymentMethod()
    {
        return this.paymentMethod;
    }
}
