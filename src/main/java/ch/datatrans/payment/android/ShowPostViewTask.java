package ch.datatrans.payment.android;

/**
 * Handler to show the WebView within a dialog if this is specified, i.e. a dialog is at hand. A new WebView
 * will be created if none exists yet. Afterwards the request is posted to it.
 * 
 * Used by {@link WebPaymentProcess}.
 */
class ShowPostViewTask implements Runnable {
  
  ShowPostViewTask(WebPaymentProcess owner, String script, int width, String postUrl, byte[] postData) {
    super();
    this.owner = owner;
    this.script = script;
    this.width = width;
    this.postUrl = postUrl;
    this.postData = postData;
  }
  
  @Override
  public void run() {
    // Add the WebView to the dialog if the dialog is defined.
    if (WebPaymentProcess.getWebView(this.owner) == null) {
      if (WebPaymentProcess.getDialog(this.owner) != null) {
        WebPaymentProcess.getDialog(this.owner).setTitle(dialogTitle);
        WebPaymentProcess.setWebView(this.owner, WebPaymentProcess.newWebView(this.owner));
        WebPaymentProcess.getDialog(this.owner).setContentView(WebPaymentProcess.getWebView(this.owner));
        WebPaymentProcess.getDialog(this.owner).show();
        if (PaymentProcessAndroid.debug && WebPaymentProcess.getContainer(this.owner) != null) {
          WebPaymentProcess.setWebView(this.owner, WebPaymentProcess.newWebView(this.owner));
          WebPaymentProcess.getContainer(this.owner).addView(WebPaymentProcess.getWebView(this.owner));
        }
      }
      else {
        WebPaymentProcess.setWebView(this.owner, WebPaymentProcess.newWebView(this.owner));
        WebPaymentProcess.getContainer(this.owner).addView(WebPaymentProcess.getWebView(this.owner));
      }
    }
    
    WebPaymentProcess.getWebView(this.owner).setScript(this.script, this.width);
    WebPaymentProcess.getWebView(this.owner).postUrl(this.postUrl, this.postData);
  }
  
  final WebPaymentProcess owner;
  
  private final String script;
  
  private final int width;
  
  private final String postUrl;
  
  private final byte[] postData;
  
  /** The title of the dialog the WebView is shown in. */
  private static final String dialogTitle = "";
  
}
