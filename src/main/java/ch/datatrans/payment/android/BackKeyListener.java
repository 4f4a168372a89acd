package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;

/**
 * DialogInterface.OnKeyListener that dismisses the network error dialog and
 * cancels the flow when the back key is pressed
 * 
 */
class BackKeyListener implements OnKeyListener {

    final NetworkErrorDialog task;

    /** The {@link NetworkErrorDialogTask} that owns this listener. */
    final NetworkErrorDialogTask owner;

    private final Dialog dialog;

    /**
     * DialogInterface.OnKeyListener that handles back key presses
     * 
     * @param task
     *            NetworkErrorDialog instance
     * @param dialog
     *            the dialog to dismiss on back key press
     */
    BackKeyListener(NetworkErrorDialog task, Dialog dialog) {
        this.task = task;
        this.owner = null;
        this.dialog = dialog;
    }

    BackKeyListener(NetworkErrorDialogTask owner, Dialog dialog) {
        super();
        this.task = null;
        this.owner = owner;
        this.dialog = dialog;
    }

    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UiSafeUtil.dismissDialog(dialog);
            (task != null ? NetworkErrorDialog.getHost(task) : this.owner.owner).cancel();
            return true;
        }
        return false;
    }
}
