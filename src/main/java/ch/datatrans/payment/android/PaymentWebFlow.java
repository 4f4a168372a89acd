/*
 * Adapts the generic PaymentProcess to Android by supplying the user agent, platform and device
 * headers, logging through android.util.Log, a delayed progress dialog, and a ProcessWebView shown
 * inside a DisplayContext. Each constructor registers the flow with its DisplayContext and records
 * a Handler and the creating thread's id, so work started on other threads is posted back through
 * that handler. The stopped flag, set by abort and checked by handleResponse under the same lock,
 * keeps new pages from being posted once the flow is aborted. The static accessors at the end
 * expose private state and base-class calls to package classes that are handed the flow.
 */
package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import ch.datatrans.payment.PaymentProcess;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class PaymentWebFlow extends PaymentProcess {

   final static String TAG;
   private static final String[] strings;

   // The string constants are stored XOR-encoded and decoded once at class load.
   static {
      TAG = decode("");
      strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
      };
   }

   /**
    * Each character is XORed with one of five keys picked by its index modulo 5, so the key cycle
    * restarts every five characters; index 7, for example, uses the key for remainder 2. The
    * result is interned, so equal decoded constants share one instance.
    */
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 28;
               break;
            case 1:
               key = 124;
               break;
            case 2:
               key = 113;
               break;
            case 3:
               key = 119;
               break;
            default:
               key = 106;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      return new String(chars).intern();
   }

    /**
     * webView stays null until setWebView is called. stopped is written by abort under the object
     * lock, and uiThreadId lets removeWebView tell whether it runs on the constructing thread.
     */
    private DisplayContext displayContext;
    private DelayedProgressDialog loader;
    private ProcessWebView webView;
    private boolean stopped;
    private Handler handler;
    private long uiThreadId;

     /**
      * The no-argument Handler binds to the current thread's Looper, so this constructor must run
      * on a Looper thread, normally the UI thread. The null check comes before any use of the
      * context, and createDialog is called before the handler and loader exist.
      */
     PaymentWebFlow(DisplayContext displayContext, Payment payment)
        throws IllegalArgumentException {
        super(payment);
        if (displayContext == null)
             throw new IllegalArgumentException(strings[9]);
        this.displayContext = displayContext;
        this.displayContext.createDialog(this);
        this.handler = new Handler();
        this.uiThreadId = Thread.currentThread().getId();
        this.loader = new DelayedProgressDialog(this.displayContext.getContext(), getNetworkIndicatorText());
    }

    /**
     * Same setup as the other constructors; only the base-class call differs.
     */
    PaymentWebFlow(DisplayContext displayContext, Payment payment, PaymentMethod paymentMethod) throws IllegalArgumentException {
        super(payment, paymentMethod);
        if (displayContext == null) {
            throw new IllegalArgumentException(strings[9]);
        }
        this.displayContext = displayContext;
        this.displayContext.createDialog(this);
        this.handler = new Handler();
        this.uiThreadId = Thread.currentThread().getId();
        this.loader = new DelayedProgressDialog(this.displayContext.getContext(), getNetworkIndicatorText());
    }

    /**
     * Same setup as the other constructors, starting the base class from an alias request instead
     * of a payment.
     */
    public PaymentWebFlow(DisplayContext displayContext, AliasRequest aliasRequest) {
        super(aliasRequest);
        if (displayContext == null) {
            throw new IllegalArgumentException(strings[9]);
        }
        this.displayContext = displayContext;
        this.displayContext.createDialog(this);
        this.handler = new Handler();
        this.uiThreadId = Thread.currentThread().getId();
        this.loader = new DelayedProgressDialog(this.displayContext.getContext(), getNetworkIndicatorText());
    }

    @Override
    protected String getUserAgent() {
        // Built as prefix, Android release, separator and the host app's target SDK; the SDK part
        // is empty when the package lookup fails.
        return new StringBuilder(strings[10]).append(Build.VERSION.RELEASE).append(strings[11]).append(getTargetSdkVersion()).toString();
    }

    @Override
    protected String getPlatform() {
        return strings[2];
    }

    @Override
    protected Map<String, String> getDeviceInfo() {
        int flag = DisplayContext.activeFlag;
        // A new map is built on each call. The platform value is the same constant that
        // getPlatform returns, and the target SDK entry may be an empty string.
        Map<String, String> headers = new HashMap<>();
        headers.put(strings[0], strings[4]);
        headers.put(strings[3], strings[2]);
        headers.put(strings[5], Build.MANUFACTURER);
        headers.put(strings[7], Build.MODEL);
        headers.put(strings[1],Build.VERSION.RELEASE);
        headers.put(strings[8], Integer.toString(Build.VERSION.SDK_INT));
        headers.put(strings[6], getTargetSdkVersion());
        if (PaymentMethod.checkFlag != 0) {
           DisplayContext.activeFlag = ++flag;
        }
        return headers;
    }

    @Override
    protected void logDebug(String message) {
        Log.d(TAG, message);
    }

    @Override
    protected void logWarning(String message, Throwable throwable) {
        // Without a throwable the message is logged through the two-argument overload.
        if (throwable == null) {
            Log.w(TAG, message);
            if (DisplayContext.activeFlag == 0) {
                return;
            }
        }
        Log.w(TAG, message, throwable);

    }

    @Override
    protected boolean isReady() {
        // Android needs no preparation, so the process may always start.
        return true;
    }

    @Override
    protected void hideProgress() {
        UiSafeUtil.dismissProgress(this.loader);
    }

    @Override
    protected void hideProgressIfFinishing() {
        // The loader is dismissed only when the context is an Activity that is finishing; any
        // other context leaves it unchanged.
        Context context = this.displayContext.getContext();
        if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
            UiSafeUtil.dismissProgress(this.loader);
        }
    }

    @Override
    protected void showNetworkError(boolean cancellable) {
        // Posting builds the dialog on the handler's thread, so this may be called from any
        // thread.
        this.handler.post(new NetworkErrorDialog(this, cancellable));
    }

    @Override
    protected void updateProgress(boolean show) {
        // Showing acquires the delayed dialog; hiding resets it.
        if (show) {
            this.loader.acquire();
            if (DisplayContext.activeFlag == 0) {
                return;
            }
        }
        this.loader.reset();
    }

    @Override
    protected synchronized void abort() {
        // Synchronized with handleResponse, so once this returns no new PostUrlTask is posted.
        // Tasks already queued on the handler are not removed here.
        this.stopped = true;
        if (this.webView != null) {
            this.webView.stopLoading();
        }
    }

    @Override
    protected void removeWebView() {
        // Only hand over the handler when called off the thread that created this flow.
        Handler callbackHandler = Thread.currentThread().getId() == uiThreadId ? null : handler;
        displayContext.detachView(webView, callbackHandler);
    }

    @Override
    protected synchronized void handleResponse(String url, byte[] body, int width, String script) {
        // The page task is queued before the loader is acquired, and both are skipped once the
        // flow is stopped.
        if (!stopped) {
            handler.post(new PostUrlTask(this, script, width, url, body));
            updateProgress(true);
        }
    }

    @Override
    protected String getLanguageCode() {
        // Two-letter ISO language of the device default, for example "de" on a German device.
        return Locale.getDefault().getLanguage();
    }

    @SuppressLint({"NewApi"})
    private ProcessWebView createWebView() {
        // The view fills its parent and has a 40000 ms (40 s) timeout. setDisplayZoomControls
        // needs API 11, so on older devices the zoom buttons keep their default, while pinch zoom
        // stays enabled on all versions.
        ProcessWebView view = new ProcessWebView(this.displayContext.getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.setTimeoutMillis(40000);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
        // The page client receives this flow.
        view.setWebViewClient(new PaymentPageClient(this));
        view.setWebChromeClient(new WebChromeClient());
        return view;
    }

    private String getNetworkIndicatorText() {
        return this.displayContext.getResourceProvider().getNWIndicatorMessageText(this.displayContext.getContext());
    }
    /**
     * Reads the host app's targetSdkVersion from its own ApplicationInfo and returns it as a
     * decimal string, for example "28", or "" when the package is not found.
     */
    private String getTargetSdkVersion() {
        String targetSdkVersion;
        try {
            Context context = this.displayContext.getContext();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            targetSdkVersion = Integer.toString(applicationInfo.targetSdkVersion);
        } catch (PackageManager.NameNotFoundException ex) {
            targetSdkVersion = "";
        }
        return targetSdkVersion;
    }

   static boolean isStopped(PaymentWebFlow flow) {
      return flow.stopped;
   }

   static String getSuccessUrl(PaymentWebFlow flow) {
      return flow.getSuccessUrl();
   }

   static void setStopped(PaymentWebFlow flow, boolean stopped) {
      flow.stopped = stopped;
   }

   /**
    * Forwards to the base error handler with a null second argument.
    */
   static void reportError(PaymentWebFlow flow, Exception exception) throws IllegalArgumentException {
      flow.handleError(exception, null);
   }

   static void reportTransaction(PaymentWebFlow flow, String transactionId, String methodId, String alias, String maskedNumber, Integer expiryYear, Integer expiryMonth, String holder) {
      // Forwards the transaction result with a null final argument.
      flow.handleTransaction(transactionId, methodId, alias, maskedNumber, expiryYear, expiryMonth, holder, null);
   }

   static String getCancelUrl(PaymentWebFlow flow) {
      return flow.getCancelUrl();
   }

   static String getErrorUrl(PaymentWebFlow flow) {
      return flow.getErrorUrl();
   }

   static Exception createStatusException(PaymentWebFlow flow, int status) {
      // Builds the exception from the status with a null second argument; it is returned, not
      // thrown.
      return flow.createPaymentError(status, null);
   }

   static Exception createErrorException(PaymentWebFlow flow, String message) {
      return flow.createError(message);
   }

   static DisplayContext getDisplayContext(PaymentWebFlow flow) {
      return flow.displayContext;
   }

   static void retry(PaymentWebFlow flow) throws IllegalStateException {
      flow.retry();
   }

   static ProcessWebView getWebView(PaymentWebFlow flow) {
      return flow.webView;
   }

   static ProcessWebView newWebView(PaymentWebFlow flow) {
      return flow.createWebView();
   }

   static void setWebView(PaymentWebFlow flow, ProcessWebView webView) {
      flow.webView = webView;
   }
}
