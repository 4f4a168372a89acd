package ch.datatrans.payment.android;

import android.app.AlertDialog;
import android.app.Dialog;
import ch.datatrans.payment.PaymentMethod;

/**
 * This class performs the task of displaying the network error dialog.
 */
class NetworkErrorDialogTask implements Runnable {
  
  @Override
  public void run() {
    // Create the Builder.
    AlertDialog.Builder builder = new AlertDialog.Builder(WebPaymentProcess.getContext(this.owner));
    
    // Set basic stuff.
    builder.setTitle(WebPaymentProcess.getResourceProvider(this.owner).getNWErrorDialogTitleText(
        WebPaymentProcess.getContext(this.owner)));
    String messageText;
    if (this.cancellable) {
      messageText = WebPaymentProcess.getResourceProvider(this.owner).getNWErrorDialogMessageText(
          WebPaymentProcess.getContext(this.owner));
      if (PaymentProcessAndroid.debug) {
        PaymentMethod.counter++;
        messageText = WebPaymentProcess.getResourceProvider(this.owner).getNWErrorDialogMessageText(
            WebPaymentProcess.getContext(this.owner));
      }
    }
    else
      messageText = WebPaymentProcess.getResourceProvider(this.owner).getNWErrorDialogMessageText(
          WebPaymentProcess.getContext(this.owner));
    builder.setMessage(messageText);
    
    // Add the two buttons: Retry / Cancel.
    builder.setPositiveButton(WebPaymentProcess.getResourceProvider(this.owner).getNWErrorButtonRetryText(
        WebPaymentProcess.getContext(this.owner)), new RetryClickListener(this));
    if (this.cancellable)
      builder.setNegativeButton(WebPaymentProcess.getResourceProvider(this.owner).getNWErrorButtonCancelText(
          WebPaymentProcess.getContext(this.owner)), new CancelClickListener(this));
    
    // Create and show the dialog.
    Dialog dialog = builder.create();
    dialog.setOnKeyListener(new BackKeyListener(this, dialog));
    dialog.show();
  }
  
  /**
   * @param owner the process showing the dialog
   * @param cancellable whether a cancel button is offered
   */
  NetworkErrorDialogTask(WebPaymentProcess owner, boolean cancellable) {
    super();
    this.owner = owner;
    this.cancellable = cancellable;
  }
  
  /** The {@link WebPaymentProcess} that owns this task. */
  final WebPaymentProcess owner;
  
  /**
   * Whether or not the overall process can be cancelled; only then a cancel button is shown.
   */
  private final boolean cancellable;
  
}
