package ch.datatrans.payment.android;

import android.content.DialogInterface;

/**
 * The {@link DialogInterface.OnClickListener} for the "Cancel" button.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
  
  CancelClickListener(NetworkErrorDialogTask owner) {
    super();
    this.owner = owner;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.owner.owner.cancel();
  }
  
  /** The {@link NetworkErrorDialogTask} that owns this listener. */
  final NetworkErrorDialogTask owner;
  
}
