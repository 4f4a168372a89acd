package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The {@link DialogInterface.OnKeyListener} for the back key.
 */
class BackKeyListener implements DialogInterface.OnKeyListener {
  
  BackKeyListener(NetworkErrorDialogTask owner, Dialog dialog) {
    super();
    this.owner = owner;
    this.dialog = dialog;
  }
  
  @Override
  public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      WebPaymentProcess.hideDialog(this.owner.owner, this.dialog);
      this.owner.owner.cancel();
      
      return true;
    }
    
    return false;
  }
  
  /** The {@link NetworkErrorDialogTask} that owns this listener. */
  final NetworkErrorDialogTask owner;
  
  /** The dialog associated with the {@link NetworkErrorDialogTask}. */
  private final Dialog dialog;
  
}
