package ch.datatrans.payment.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Default OnClickListener for cancel button on network error dialog
 * 
 */
class CancelClickListener implements OnClickListener {

    final NetworkErrorDialog task;

    /**
     * Default OnClickListener for cancel button on network error dialog
     * 
     * @param task
     *            NetworkErrorDialog instance
     */
    CancelClickListener(NetworkErrorDialog task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialog, int which) {
        NetworkErrorDialog.getHost(task).cancel();
    }
}
