/*
 * Immutable input of a payment. PaymentProcess sends its merchant id, reference and currency in
 * the form, and its amount as the amount request parameter.
 */
package ch.datatrans.payment;

/**
 * A payment: amount and currency for a merchant's reference.
 */
public class Payment
{
    /** The merchant id. */
    private final String merchantId;

    /** The merchant's reference number. */
    private final String refno;

    /** The currency code. */
    private final String currency;

    /** The amount in the currency's smallest unit. */
    private final int amount;

    /**
     * Inits the payment.
     * @param merchantId The merchant id.
     * @param refno The merchant's reference number.
     * @param currency The currency code.
     * @param amount The amount in the currency's smallest unit.
     */
    public Payment(final String merchantId, final String refno, final String currency, final int amount)
    {
        this.merchantId = merchantId;
        this.refno = refno;
        this.currency = currency;
        // There is no range check. 1500 in CHF means 15.00, and zero or negative amounts pass
        // through unchanged.
        this.amount = amount;
    }

    public String getMerchantId()
    {
        return this.merchantId;
    }

    /**
     * Sent as the refno form parameter. PaymentProcess.getReferenceId returns null instead when
     * there is only an alias request.
     */
    public String getRefno()
    {
        return this.refno;
    }

    public String getCurrency()
    {
        return this.currency;
    }

    public int getAmount()
    {
        return this.amount;
    }
}
