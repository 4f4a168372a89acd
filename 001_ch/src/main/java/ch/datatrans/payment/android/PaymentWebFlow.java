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

import ch.datatrans.payment.AbstractPaymentFlow;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class PaymentWebFlow extends AbstractPaymentFlow {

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

    private DisplayContext displayContext;
    private DelayedProgressDialog loader;
    private ProcessWebView webView;
    private boolean stopped;
    private Handler handler;
    private long uiThreadId;

     PaymentWebFlow(DisplayContext displayContext, Payment payment)
        throws IllegalArgumentException {
        super(payment);
        if (displayContext == null)
             throw new IllegalArgumentException(strings[9]);
        this.displayContext = displayContext;
        this.displayContext.register(this);
        this.handler = new Handler();
        this.uiThreadId = Thread.currentThread().getId();
        this.loader = new DelayedProgressDialog(this.displayContext.getContext(), getNetworkIndicatorText());
    }

    PaymentWebFlow(DisplayContext displayContext, Payment payment, PaymentMethod paymentMethod) throws IllegalArgumentException {
        super(payment, paymentMethod);
        if (displayContext == null) {
            throw new IllegalArgumentException(strings[9]);
        }
        this.displayContext = displayContext;
        this.displayContext.register(this);
        this.handler = new Handler();
        this.uiThreadId = Thread.currentThread().getId();
        this.loader = new DelayedProgressDialog(this.displayContext.getContext(), getNetworkIndicatorText());
    }

    public PaymentWebFlow(DisplayContext displayContext, AliasRequest aliasRequest) {
        super(aliasRequest);
        if (displayContext == null) {
            throw new IllegalArgumentException(strings[9]);
        }
        this.displayContext = displayContext;
        this.displayContext.register(this);
        this.handler = new Handler();
        this.uiThreadId = Thread.currentThread().getId();
        this.loader = new DelayedProgressDialog(this.displayContext.getContext(), getNetworkIndicatorText());
    }

    @Override
    protected String getOsDescription() {
        return new StringBuilder(strings[10]).append(Build.VERSION.RELEASE).append(strings[11]).append(getTargetSdkVersion()).toString();
    }

    @Override
    protected String getRequestMethod() {
        return strings[2];
    }

    @Override
    protected Map<String, String> getDeviceHeaders() {
        int flag = DisplayContext.activeFlag;
        try {
            HashMap headers = new HashMap();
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
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    @Override
    protected void logDebug(String message) {
        Log.d(TAG, message);
    }

    @Override
    protected void logWarning(String message, Throwable throwable) {
        try {
            if (throwable == null) {
                Log.w(TAG, message);
                if (DisplayContext.activeFlag == 0) {
                    return;
                }
            }
            Log.w(TAG, message, throwable);
        } catch (IllegalArgumentException ex) {
            throw ex;
        }

    }

    @Override
    protected boolean isTrusted() {
        return true;
    }

    @Override
    protected void cancelLoader() {
        UiSafeUtil.runSafely(this.loader);
    }

    @Override
    protected void cancelIfFinishing() {
        Context context = this.displayContext.getContext();
        try {
            if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
                UiSafeUtil.runSafely(this.loader);
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    @Override
    protected void notifyResult(boolean result) {
        NetworkErrorDialog errorDialog = new NetworkErrorDialog(this, result);
        this.handler.post(errorDialog);
    }

    @Override
    protected void pollLoader(boolean finished) {
        try {
            if (finished) {
                this.loader.stopIndicator();
                if (DisplayContext.activeFlag == 0) {
                    return;
                }
            }
            this.loader.startIndicator();
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    @Override
    protected synchronized void abort() {
        this.stopped = true;
        this.webView.stopLoading();
    }

    @Override
    protected void reattachWebView() {
        try {
            // Only hand over the handler when called off the thread that created this flow.
            Handler callbackHandler = Thread.currentThread().getId() == uiThreadId ? null : handler;
            displayContext.attachView(webView, callbackHandler);
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    @Override
    protected synchronized void handleResponse(String url, byte[] body, int statusCode, String contentType) {
        if (!stopped) {
            PostUrlTask postUrlTask = new PostUrlTask(this, contentType, statusCode, url, body);
            handler.post(postUrlTask);
            pollLoader(true);
        }
    }

    @Override
    protected String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    @SuppressLint({"NewApi"})
    private ProcessWebView createWebView() {
        ProcessWebView view = new ProcessWebView(this.displayContext.getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        view.setProgress(40000);
        WebSettings settings = view.getSettings();
        try {
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            if (Build.VERSION.SDK_INT >= 11) {
                settings.setDisplayZoomControls(false);
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        view.setWebViewClient(new PaymentPageClient(this, null));
        view.setWebChromeClient(new WebChromeClient());
        return view;
    }

    private String getNetworkIndicatorText() {
        return this.displayContext.getResourceProvider().getNWIndicatorMessageText(this.displayContext.getContext());
    }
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

   static String readUrl(PaymentWebFlow flow) {
      return flow.getCurrentUrl();
   }

   static void setStopped(PaymentWebFlow flow, boolean stopped) {
      flow.stopped = stopped;
   }

   static void reportError(PaymentWebFlow flow, Exception exception) throws IllegalArgumentException {
      flow.handleError(exception);
   }

   static void sendRequest(PaymentWebFlow flow, String first, String second, String third, String fourth, Integer firstNumber, Integer secondNumber, String fifth) {
      flow.performRequest(first, second, third, fourth, firstNumber, secondNumber, fifth);
   }

   static String readResponseBody(PaymentWebFlow flow) {
      return flow.getResponseBody();
   }

   static String readErrorBody(PaymentWebFlow flow) {
      return flow.getErrorBody();
   }

   static Exception createStatusException(PaymentWebFlow flow, int status) {
      return flow.statusException(status);
   }

   static Exception createErrorException(PaymentWebFlow flow, String message) {
      return flow.errorException(message);
   }

   static DisplayContext getDisplayContext(PaymentWebFlow flow) {
      return flow.displayContext;
   }

   static void resetFlow(PaymentWebFlow flow) throws IllegalStateException {
      flow.resetState();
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
