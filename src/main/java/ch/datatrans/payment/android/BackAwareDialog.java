package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.Context;

/**
 * Overridden dialog, to allow interception of back key press.
 */
class BackAwareDialog extends Dialog {
  
  BackAwareDialog(WebPaymentProcess owner, Context context, int theme) {
    super(context, theme);
    
    this.owner = owner;
    
  }
  
  @Override
  public void onBackPressed() {
    this.owner.cancel();
  }
  
  /** The {@link WebPaymentProcess} that used this dialog. */
  final WebPaymentProcess owner;
  
}
