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
        this.dialog = dialog;
    }

    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UiSafeUtil.dismissDialog(dialog);
            NetworkErrorDialog.getHost(task).cancel();
            return true;
        }
        return false;
    }
}
