/*
 * Wraps an optional delegate WebViewClient, forwarding each callback to it when set, and adds a
 * page-load timeout plus a script injected after each page finishes. onPageStarted records the URL
 * and starts a Timer that runs a TimeoutTask after timeoutMillis. onPageFinished stops that timer
 * only when the finished URL matches the recorded one, and error, HTTP auth and SSL callbacks stop
 * it as well. The static accessors let other classes in the package read and set the private
 * state, with timer and timeout access guarded by the instance lock.
 */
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

import java.util.Timer;

import app.net.security.ProportionFormatter;

class TimeoutWebViewClient extends WebViewClient {
    /**
     * Put in front of the script when it is run through loadUrl on platforms older than KitKat.
     */
    private static final String jsPrefix;
    private WebViewClient delegate;
    private Handler handler;
    final ProcessWebView owner;
    /**
     * First width passed to ProportionFormatter.formatRatio together with scriptSource.
     */
    private int scriptWidth;
    private String scriptSource;
    /**
     * Null whenever no timeout is pending; each start creates a new Timer.
     */
    private Timer timer;
    /**
     * Zero or negative disables the timeout, because startTimer only schedules for values above
     * zero.
     */
    private int timeoutMillis;
    /**
     * URL whose load is being timed; cleared once a matching page finishes.
     */
    private String currentUrl;
    private WebView webView;

    /**
     * The static accessors below let other classes in the package reach this client's private
     * state and methods.
     */
    static void cancelTimerOf(TimeoutWebViewClient client) {
        client.cancelTimer();
    }

    static String getCurrentUrlOf(TimeoutWebViewClient client) {
        return client.currentUrl;
    }

    static WebView getWebViewOf(TimeoutWebViewClient client) {
        return client.webView;
    }

    static Handler getHandlerOf(TimeoutWebViewClient client) {
        return client.handler;
    }

    static {
        jsPrefix = decode("");
    }

    // Strings are stored XOR-ed with a repeating five-value mask.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 73;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    TimeoutWebViewClient(ProcessWebView processWebView, WebView webView) {
        this.owner = processWebView;
        this.webView = webView;
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // client must be created on a thread that has one.
        this.handler = new Handler();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // With no delegate the callback is dropped, leaving WebView's default behavior.
        if (this.delegate != null) {
            this.delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (this.delegate != null) {
            this.delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (this.delegate != null) {
            this.delegate.onLoadResource(view, url);
        }
    }

    @Override
    @SuppressLint({"NewApi"})
    public synchronized void onPageFinished(WebView view, String url) {
        int fallThrough = DisplayContext.activeFlag;
        // Only the page being timed stops the timer; a finish for any other URL leaves the timeout
        // running.
        if (isSamePage(this.currentUrl, url)) {
            this.currentUrl = null;
            cancelTimer();
        }
        if (this.scriptSource != null) {
            // Density converts pixel width to density-independent units, so 1080 px at density 3.0
            // becomes 360.
            float resolution = this.webView.getContext().getResources().getDisplayMetrics().density;
            String script = ProportionFormatter.formatRatio(this.scriptWidth, (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || fallThrough != 0) ? this.webView.getWidth() / resolution : this.scriptWidth, this.scriptSource);
            // evaluateJavascript exists from KitKat on; earlier platforms run the script by
            // loading it as a URL after jsPrefix.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                this.webView.loadUrl(jsPrefix + script);
                if (fallThrough != 0) {
                    this.webView.evaluateJavascript(script, null);
                }
            } else {
                this.webView.evaluateJavascript(script, null);
            }
        }
        if (this.delegate != null) {
            this.delegate.onPageFinished(view, url);
        }
    }

    // True when url is the expected page, optionally followed by a fragment.
    private boolean isSamePage(String expectedUrl, String url) {
        if (expectedUrl == null || url == null) {
            return false;
        }
        if (expectedUrl.equals(url) || (url.startsWith(expectedUrl) && url.charAt(expectedUrl.length()) == '#')) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each start replaces the timed URL, and startTimer cancels any earlier timer, so only the
        // latest load is timed.
        this.currentUrl = url;
        startTimer();
        if (this.delegate != null) {
            this.delegate.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The timer is stopped first so a failed load is not also reported as a timeout.
        cancelTimer();
        this.webView.stopLoading();
        if (this.delegate != null) {
            this.delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // An auth prompt can wait on the user indefinitely, so the timeout is dropped for this
        // load.
        cancelTimer();
        if (this.delegate != null) {
            this.delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        cancelTimer();
        if (this.delegate != null) {
            this.delegate.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (this.delegate != null) {
            this.delegate.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (this.delegate != null) {
            this.delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (this.delegate != null) {
            this.delegate.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (this.delegate != null) {
            return this.delegate.shouldOverrideKeyEvent(view, event);
        }
        // Returning false without a delegate lets WebView handle the key itself.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (this.delegate != null) {
            return this.delegate.shouldOverrideUrlLoading(view, url);
        }
        // Returning false without a delegate lets WebView load the URL itself.
        return false;
    }

    private synchronized void cancelTimer() {
        if (this.timer != null) {
            // Timer.cancel discards scheduled tasks but does not interrupt one already running.
            this.timer.cancel();
            this.timer = null;
        }
    }

    private synchronized void startTimer() {
        // Cancelling first keeps at most one pending timer per client.
        cancelTimer();
        if (this.timeoutMillis > 0) {
            this.timer = new Timer();
            this.timer.schedule(new TimeoutTask(this), this.timeoutMillis);
        }
    }

    /**
     * Starts timing a load the same way onPageStarted does, but without forwarding to the
     * delegate.
     */
    private void setCurrentUrl(String url) {
        this.currentUrl = url;
        startTimer();
    }

    static void setCurrentUrlOf(TimeoutWebViewClient client, String url) {
        client.setCurrentUrl(url);
    }

    /**
     * Synchronized so the value set on one thread is seen by startTimer and by readers on other
     * threads.
     */
    private synchronized int getTimeoutMillis() {
        return this.timeoutMillis;
    }

    private synchronized void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    static int getTimeoutMillisOf(TimeoutWebViewClient client) {
        return client.getTimeoutMillis();
    }

    static void setTimeoutMillisOf(TimeoutWebViewClient client, int timeoutMillis) {
        client.setTimeoutMillis(timeoutMillis);
    }

    /**
     * A null source turns off injection in onPageFinished; the width only matters while a source
     * is set.
     */
    private void setScript(String scriptSource, int scriptWidth) {
        this.scriptSource = scriptSource;
        this.scriptWidth = scriptWidth;
    }

    static void setScriptOf(TimeoutWebViewClient client, String scriptSource, int scriptWidth) {
        client.setScript(scriptSource, scriptWidth);
    }

    private WebViewClient getDelegate() {
        return this.delegate;
    }

    static WebViewClient getDelegateOf(TimeoutWebViewClient client) {
        return client.getDelegate();
    }

    private void setDelegate(WebViewClient delegate) {
        this.delegate = delegate;
    }

    static void setDelegateOf(TimeoutWebViewClient client, WebViewClient delegate) {
        client.setDelegate(delegate);
    }
}
