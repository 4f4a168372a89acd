package ch.datatrans.payment.android;

/**
 * Performs the removal of the web view from the container.
 * 
 * Used by {@link WebPaymentProcess}.
 */
class RemoveViewTask implements Runnable {
  
  @Override
  public void run() {
    WebPaymentProcess.getContainer(this.owner).removeView(WebPaymentProcess.getWebView(this.owner));
  }
  
  RemoveViewTask(WebPaymentProcess owner) {
    super();
    this.owner = owner;
  }
  
  /** The {@link WebPaymentProcess} that owns this task. */
  final WebPaymentProcess owner;
  
}
