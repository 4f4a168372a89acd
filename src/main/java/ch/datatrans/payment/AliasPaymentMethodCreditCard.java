/*
 * A registered card. Besides the alias, it keeps the masked number, expiry and holder that
 * PaymentProcess.handleTransaction gathers from the server's answer and the original card.
 */
package ch.datatrans.payment;

/**
 * A credit card registered under an alias.
 */
public class AliasPaymentMethodCreditCard extends AliasPaymentMethod
{
    /** The masked card number. */
    private final String maskedNumber;

    /** The expiry month and year. */
    final Integer expiryMonth;
    final Integer expiryYear;

    /** The card holder. */
    final String holder;

    /**
     * Inits the card.
     * @param type The card type.
     * @param alias The alias.
     * @param maskedNumber The masked card number.
     * @param expiryMonth The expiry month.
     * @param expiryYear The expiry year.
     * @param holder The card holder.
     */
    public AliasPaymentMethodCreditCard(final PaymentMethodType type, final String alias, final String maskedNumber, final Integer expiryMonth, final Integer expiryYear, final String holder)
    {
        super(type, alias);
        this.maskedNumber = maskedNumber;
        // Expiry and holder are package-visible so PaymentGateway.createForm can send them as
        // expm, expy and holder. Being Integer, they may be null, and add then leaves them out of
        // the form.
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.holder = holder;
    }

    public String getMaskedNumber()
    {
        return this.maskedNumber;
    }
}
