/*
 * Hands the process and its display context to NetworkErrorDialog and overrides only retry, which
 * casts the inherited host back to AndroidPaymentProcess for AndroidPaymentProcess.retry.
 */
package ch.datatrans.payment.android;

/**
 * The network error dialog of an {@link AndroidPaymentProcess}: Retry ends the session and starts
 * the flow again, Cancel and Back cancel the process.
 */
class PaymentCallback extends NetworkErrorDialog
{
    PaymentCallback(AndroidPaymentProcess process, boolean cancellable)
    {
        super(process, AndroidPaymentProcess.getDisplayContext(process), cancellable);
    }

    @Override
    void retry()
    {
        AndroidPaymentProcess.retry((AndroidPaymentProcess) host);
    }
}
