package ch.datatrans.payment.android;

import android.util.Log;
import android.webkit.WebViewClient;

/**
 * Task that reports a timeout error to the web view client of the page being loaded.
 */
class ReceivedErrorTask implements Runnable {
  
  @Override
  @SuppressWarnings("deprecation")
  public void run() {
    try {
      this.owner.owner.onReceivedError(
          PaymentWebViewClient2.webViewOf(this.owner.owner), WebViewClient.ERROR_TIMEOUT,
          messages[0], "");
    }
    catch (Exception e) {
      Log.w(messages[2], messages[1], e);
    }
  }
  
  ReceivedErrorTask(RefreshTask owner) {
    super();
    this.owner = owner;
  }
  
  /** The {@link RefreshTask} that owns this task. */
  final RefreshTask owner;
  
  /** The error description, the log message and the log tag. */
  private static final String[] messages = { "", "", "" };
  
}
