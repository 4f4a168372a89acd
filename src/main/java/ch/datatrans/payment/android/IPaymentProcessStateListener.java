/*
 * The callback gets the process itself, so the listener reads its state there.
 */
package ch.datatrans.payment.android;

/**
 * Told of each state change of a payment process; the app implements it.
 */
public interface IPaymentProcessStateListener
{
    void paymentProcessStateChanged(PaymentProcessAndroid process);
}
