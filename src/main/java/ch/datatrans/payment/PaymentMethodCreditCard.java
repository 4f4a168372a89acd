/*
 * A card entered in full. PaymentGateway sends every one of its fields. When the server answers,
 * PaymentProcess.record reuses the card's expiry and holder together with the masked number.
 */
package ch.datatrans.payment;

/**
 * A credit card.
 */
public class PaymentMethodCreditCard extends PaymentMethod
{
    /** The card number. */
    final String number;

    /** The expiry month and year. */
    final int expiryMonth;
    /**
     * These are primitive ints, so expm and expy are always sent, unlike the nullable fields of an
     * alias card.
     */
    final int expiryYear;

    /** The verification code. */
    final String cvv;

    /** The card holder. */
    final String holder;

    /**
     * Inits the card.
     * @param type The card type.
     * @param number The card number.
     * @param expiryMonth The expiry month.
     * @param expiryYear The expiry year.
     * @param cvv The verification code.
     * @param holder The card holder.
     */
    public PaymentMethodCreditCard(final PaymentMethodType type, final String number, final int expiryMonth, final int expiryYear, final String cvv, final String holder)
    {
        super(type);
        // The fields are package-visible and have no getters; PaymentGateway and PaymentProcess
        // read them directly.
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.holder = holder;
    }
}
