package ch.datatrans.payment.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Default OnClickListener for retry button on network error dialog
 * 
 */
class RetryClickListener implements OnClickListener {

    final NetworkErrorDialog task;

    /** The {@link NetworkErrorDialogTask} that owns this task. */
    final NetworkErrorDialogTask owner;

    /**
     * Default OnClickListener for retry button on network error dialog
     * 
     * @param task
     *            NetworkErrorDialog instance
     */
    RetryClickListener(NetworkErrorDialog task) {
        this.task = task;
        this.owner = null;
    }

    RetryClickListener(NetworkErrorDialogTask owner) {
        super();
        this.task = null;
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (task != null) {
            task.retry();
            return;
        }
        WebPaymentProcess.retry(this.owner.owner);
    }
}
