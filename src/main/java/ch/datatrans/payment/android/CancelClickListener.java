package ch.datatrans.payment.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Default OnClickListener for cancel button on network error dialog
 * 
 */
class CancelClickListener implements OnClickListener {

    final NetworkErrorDialog task;

    /** The {@link NetworkErrorDialogTask} that owns this listener. */
    final NetworkErrorDialogTask owner;

    /**
     * Default OnClickListener for cancel button on network error dialog
     * 
     * @param task
     *            NetworkErrorDialog instance
     */
    CancelClickListener(NetworkErrorDialog task) {
        this.task = task;
        this.owner = null;
    }

    CancelClickListener(NetworkErrorDialogTask owner) {
        super();
        this.task = null;
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        (task != null ? NetworkErrorDialog.getHost(task) : this.owner.owner).cancel();
    }
}
