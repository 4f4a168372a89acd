package ch.datatrans.payment.android;

import android.content.DialogInterface;

/**
 * The {@link DialogInterface.OnClickListener} for the "Retry" button.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
  
  RetryClickListener(NetworkErrorDialogTask owner) {
    super();
    this.owner = owner;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    WebPaymentProcess.load(this.owner.owner);
  }
  
  /** The {@link NetworkErrorDialogTask} that owns this task. */
  final NetworkErrorDialogTask owner;
}
