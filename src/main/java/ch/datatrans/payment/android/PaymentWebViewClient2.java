package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.pinning.StatsFormatter;

import java.util.Timer;

/**
 * This class forwards all events to the delegate and adds some implementation to key notification methods.
 */
class PaymentWebViewClient2 extends WebViewClient {
  
  /** The delegate for all notification methods. */
  private WebViewClient delegate;
  
  /** A Handler to be used for scheduling timeout tasks. */
  private Handler handler;
  
  /** The current URL being loaded. Reset whenever onPageFinished() is called for that URL. */
  private String currentUrl;
  
  /** The timeout in milliseconds for loading a page; no timeout is started if it is not positive. */
  private int timeoutMillis;
  
  /** A {@link Timer} that is running as long as there is a page loading. */
  private Timer timer;
  
  /** The WebView this client is attached to. */
  private WebView webView;
  
  /**
   * The script to be run whenever a page has finished loading.
   * Below API level 19 it is loaded via {@code WebView.loadUrl(String)}, otherwise it is evaluated using
   * {@code WebView.evaluateJavascript(String, ValueCallback)}.
   */
  private String script;
  
  /** The width the page is laid out for; below API level 19 the view's width is used. */
  private int scriptWidth;
  
  PaymentWebViewClient2(SecureWebView owner, WebView webView) {
    super();
    this.owner = owner;
    this.webView = webView;
    this.handler = new Handler();
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    if (this.delegate != null)
      this.delegate.doUpdateVisitedHistory(view, url, isReload);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public void onFormResubmission(WebView view, Message dontResend, Message resend) {
    if (this.delegate != null)
      this.delegate.onFormResubmission(view, dontResend, resend);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public void onLoadResource(WebView view, String url) {
    if (this.delegate != null)
      this.delegate.onLoadResource(view, url);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  @SuppressLint("NewApi")
  public synchronized void onPageFinished(WebView view, String url) {
    // Did we just load the current page?
    if (urlMatches(this.currentUrl, url)) {
      // Then clear the current URL and stop the refresher.
      this.currentUrl = null;
      cancelTimeout();
    }
    
    if (null != this.script) {
      float density = this.webView.getContext().getResources().getDisplayMetrics().density;
      float screenWidth = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
          ? ((PaymentProcessAndroid.debug) ? this.webView.getWidth() / density : this.scriptWidth)
          : this.webView.getWidth() / density;
      String pageScript = StatsFormatter.formatRatio(this.scriptWidth, screenWidth, this.script);
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        this.webView.loadUrl(scriptPrefix + pageScript);
        if (PaymentProcessAndroid.debug)
          this.webView.evaluateJavascript(pageScript, null);
      }
      else
        this.webView.evaluateJavascript(pageScript, null);
    }
    
    // Forward the call to the delegate.
    if (this.delegate != null)
      this.delegate.onPageFinished(view, url);
  }
  
  /**
   * Returns whether the finished URL is the started URL, possibly followed by a fragment.
   */
  private boolean urlMatches(String startedUrl, String finishedUrl) {
    return (startedUrl != null) && (finishedUrl != null)
        && (startedUrl.equals(finishedUrl)
            || (finishedUrl.startsWith(startedUrl) && (finishedUrl.charAt(startedUrl.length()) == '#')));
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
    this.currentUrl = url;
    startTimeout();
    if (this.delegate != null)
      this.delegate.onPageStarted(view, url, favicon);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    cancelTimeout();
    this.webView.stopLoading();
    if (this.delegate != null)
      this.delegate.onReceivedError(view, errorCode, description, failingUrl);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    cancelTimeout();
    if (this.delegate != null)
      this.delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    cancelTimeout();
    if (this.delegate != null)
      this.delegate.onReceivedSslError(view, handler, error);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public void onScaleChanged(WebView view, float oldScale, float newScale) {
    if (this.delegate != null)
      this.delegate.onScaleChanged(view, oldScale, newScale);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
    if (this.delegate != null)
      this.delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
    if (this.delegate != null)
      this.delegate.onUnhandledKeyEvent(view, event);
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
    if (this.delegate != null)
      return this.delegate.shouldOverrideKeyEvent(view, event);
    
    return false;
  }
  
  /**
   * {@inheritDoc}
   * Forwarded to the delegate if the delegate is not {@code null}.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (this.delegate != null)
      return this.delegate.shouldOverrideUrlLoading(view, url);
    
    return false;
  }
  
  /**
   * Cancels the running timeout timer, if any.
   */
  private synchronized void cancelTimeout() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
  
  /**
   * Restarts the timeout timer if a positive timeout is set.
   */
  private synchronized void startTimeout() {
    cancelTimeout();
    if (this.timeoutMillis > 0) {
      this.timer = new Timer();
      this.timer.schedule(new RefreshTask(this), this.timeoutMillis);
    }
  }
  
  /**
   * @return the delegate
   */
  private WebViewClient getDelegate() {
    return this.delegate;
  }
  
  /**
   * @param delegate the delegate to set
   */
  private void setDelegate(WebViewClient delegate) {
    this.delegate = delegate;
  }
  
  /**
   * @param currentUrl the currentUrl to set
   */
  private void setCurrentUrl(String currentUrl) {
    this.currentUrl = currentUrl;
    startTimeout();
  }
  
  private synchronized int getTimeoutMillis() {
    return this.timeoutMillis;
  }
  
  /**
   * @param timeoutMillis the timeout to set
   */
  private synchronized void setTimeoutMillis(int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }
  
  /**
   * @param script the script to set
   * @param scriptWidth the width the page is laid out for
   */
  private void setScript(String script, int scriptWidth) {
    this.script = script;
    this.scriptWidth = scriptWidth;
  }
  
  static void stopTimer(PaymentWebViewClient2 client) {
    client.cancelTimeout();
  }
  
  static String currentUrlOf(PaymentWebViewClient2 client) {
    return client.currentUrl;
  }
  
  static WebView webViewOf(PaymentWebViewClient2 client) {
    return client.webView;
  }
  
  static Handler handlerOf(PaymentWebViewClient2 client) {
    return client.handler;
  }
  
  static void trackUrl(PaymentWebViewClient2 client, String url) {
    client.setCurrentUrl(url);
  }
  
  static WebViewClient delegateOf(PaymentWebViewClient2 client) {
    return client.getDelegate();
  }
  
  static void assignDelegate(PaymentWebViewClient2 client, WebViewClient delegate) {
    client.setDelegate(delegate);
  }
  
  static int timeoutOf(PaymentWebViewClient2 client) {
    return client.getTimeoutMillis();
  }
  
  static void assignTimeout(PaymentWebViewClient2 client, int timeoutMillis) {
    client.setTimeoutMillis(timeoutMillis);
  }
  
  static void assignScript(PaymentWebViewClient2 client, String script, int scriptWidth) {
    client.setScript(script, scriptWidth);
  }
  
  /** Prefix put in front of the script when it is loaded via {@code WebView.loadUrl(String)}. */
  private static final String scriptPrefix = "";
  
  /** The {@link SecureWebView} that owns this client. */
  final SecureWebView owner;
}
