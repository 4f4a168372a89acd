package ch.datatrans.payment.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Default OnClickListener for retry button on network error dialog
 * 
 */
class RetryClickListener implements OnClickListener {

    final NetworkErrorDialog task;

    /**
     * Default OnClickListener for retry button on network error dialog
     * 
     * @param task
     *            NetworkErrorDialog instance
     */
    RetryClickListener(NetworkErrorDialog task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialog, int which) {
        PaymentWebFlow host = NetworkErrorDialog.getHost(task);
        PaymentWebFlow.resetFlow(host);
    }
}
