package ch.datatrans.payment.android;

import java.util.TimerTask;

/**
 * Timer task that stops the owner's timeout and posts a follow-up task on its handler.
 *
 */
class RefreshTask extends TimerTask
{
    final PaymentWebViewClient2 owner;

    RefreshTask(final PaymentWebViewClient2 owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        synchronized (this.owner) {
            PaymentWebViewClient2.stopTimer(this.owner);

            // The follow-up task is only posted while a URL is set.
            if (PaymentWebViewClient2.currentUrlOf(this.owner) != null) {
                PaymentWebViewClient2.handlerOf(this.owner).post(new ReceivedErrorTask(this));
            }
        }
    }
}
