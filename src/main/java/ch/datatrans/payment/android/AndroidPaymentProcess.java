/*
 * Android side of PaymentProcess: it supplies platform values (user agent, device map, language,
 * log tag) and runs the screen work through a DisplayContext, a delayed progress dialog and a
 * SecureWebView. Responses and network errors are posted to a Handler made on the constructing
 * thread, so ResponseHandler and PaymentCallback run on that thread's Looper rather than on the
 * caller's thread. A stopped flag is set by abort and checked under the same lock by
 * handleResponse, so responses that arrive after an abort are not posted. Package-level static
 * helpers at the end let other classes here reach the private web view, the flag and protected
 * base methods.
 */
package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.PaymentProcess;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class AndroidPaymentProcess
extends PaymentProcess {
    /**
     * Built with the network-indicator text; acquired when a response is posted, and dismissed
     * through UiSafeUtil.
     */
    private DelayedProgressDialog progress;
    private DisplayContext displayContext;
    /**
     * Null until setWebView stores one; abort only stops loading when a view is present.
     */
    private SecureWebView webView;
    /**
     * Created on the constructing thread, so every posted task runs on that thread's Looper.
     */
    private Handler handler;
    private boolean stopped;
    /**
     * Id of the constructing thread; removeWebView compares against it to decide whether to pass
     * the handler.
     */
    private long threadId;
    static final String logTag;
    /**
     * Filled once by the static block; the constructors use slot 2 as the null-context message and
     * the getters read the other slots.
     */
    private static final String[] strings;

    // Decodes the obfuscated string constants.
    static {
        String[] decoded = new String[12];
        String encoded = "";
        char[] chars = null;
        String tag = null;
        // Each pass XORs character i of the current text with the i % 5 entry of a five-character
        // key, then the mode picks where the result goes. The order is fixed: mode 11 sets the log
        // tag, the default branch (mode -1) fills slot 0, modes 0 to 9 fill slots 1 to 10 and
        // reset for the next pass, and mode 10 fills slot 11 and leaves the loop.
        int next = 11;
        while (true) {
            int mode = next;
            int i = 0;
            // chars is cleared after every pass, so it is reloaded from encoded at the start of
            // each one.
            if (chars == null) {
                chars = encoded.toCharArray();
            }
            char[] buffer = chars;
            while (buffer.length > i) {
                char ch = buffer[i];
                char key = 'b';
                switch (i % 5) {
                    case 0: {
                        key = 'b';
                        break;
                    }
                    case 1: {
                        key = '\u0014';
                        break;
                    }
                    case 2: {
                        key = '\u0015';
                        break;
                    }
                    case 3: {
                        key = '.';
                        break;
                    }
                    default: {
                        key = 'C';
                    }
                }
                char[] target = buffer;
                target[i] = (char)(ch ^ key);
                ++i;
            }
            String value = new String(buffer).intern();
            switch (mode) {
                case 0: {
                    decoded[1] = value;
                    encoded = "";
                    chars = null;
                    next = 1;
                    continue;
                }
                case 1: {
                    decoded[2] = value;
                    encoded = "";
                    chars = null;
                    next = 2;
                    continue;
                }
                case 2: {
                    decoded[3] = value;
                    encoded = "";
                    chars = null;
                    next = 3;
                    continue;
                }
                case 3: {
                    decoded[4] = value;
                    encoded = "";
                    chars = null;
                    next = 4;
                    continue;
                }
                case 4: {
                    decoded[5] = value;
                    encoded = "";
                    chars = null;
                    next = 5;
                    continue;
                }
                case 5: {
                    decoded[6] = value;
                    encoded = "";
                    chars = null;
                    next = 6;
                    continue;
                }
                case 6: {
                    decoded[7] = value;
                    encoded = "";
                    chars = null;
                    next = 7;
                    continue;
                }
                case 7: {
                    decoded[8] = value;
                    encoded = "";
                    chars = null;
                    next = 8;
                    continue;
                }
                case 8: {
                    decoded[9] = value;
                    encoded = "";
                    chars = null;
                    next = 9;
                    continue;
                }
                case 9: {
                    decoded[10] = value;
                    encoded = "";
                    chars = null;
                    next = 10;
                    continue;
                }
                case 10: {
                    decoded[11] = value;
                    break;
                }
                case 11: {
                    tag = value;
                    encoded = "";
                    chars = null;
                    next = -1;
                    continue;
                }
                default: {
                    decoded[0] = value;
                    encoded = "";
                    chars = null;
                    next = 0;
                    continue;
                }
            }
            break;
        }
        logTag = tag;
        strings = decoded;
    }

    /**
     * A null display context is rejected before anything uses it. The Handler and thread id are
     * then captured on the calling thread, so construction needs a thread with a Looper, since a
     * no-argument Handler fails without one.
     */
    AndroidPaymentProcess(DisplayContext displayContext, Payment payment, Collection<PaymentMethod> collection) throws IllegalArgumentException {
        super(payment, collection);
        if (displayContext == null) {
            throw new IllegalArgumentException(strings[2]);
        }
        this.displayContext = displayContext;
        this.displayContext.createDialog(this);
        this.handler = new Handler();
        this.threadId = Thread.currentThread().getId();
        this.progress = new DelayedProgressDialog(this.displayContext.getContext(), this.getNwIndicatorMessage());
    }

    /**
     * Same setup as the collection constructor, for a single payment method.
     */
    AndroidPaymentProcess(DisplayContext displayContext, Payment payment, PaymentMethod paymentMethod) throws IllegalArgumentException {
        super(payment, paymentMethod);
        if (displayContext == null) {
            throw new IllegalArgumentException(strings[2]);
        }
        this.displayContext = displayContext;
        this.displayContext.createDialog(this);
        this.handler = new Handler();
        this.threadId = Thread.currentThread().getId();
        this.progress = new DelayedProgressDialog(this.displayContext.getContext(), this.getNwIndicatorMessage());
    }

    /**
     * Public entry for alias registration, with the same setup as the payment constructors.
     */
    public AndroidPaymentProcess(DisplayContext displayContext, AliasRequest aliasRequest) {
        super(aliasRequest);
        if (displayContext == null) {
            throw new IllegalArgumentException(strings[2]);
        }
        this.displayContext = displayContext;
        this.displayContext.createDialog(this);
        this.handler = new Handler();
        this.threadId = Thread.currentThread().getId();
        this.progress = new DelayedProgressDialog(this.displayContext.getContext(), this.getNwIndicatorMessage());
    }

    @Override
    protected String getUserAgent() {
        // Joined from slot 1, the OS release, slot 0 and the app's target SDK; the last part is
        // empty when the package lookup fails.
        return strings[1] + VERSION.RELEASE + strings[0] + this.getTargetSdkVersion();
    }

    @Override
    protected String getPlatform() {
        return strings[3];
    }

    @Override
    protected Map<String, String> getDeviceInfo() {
        boolean previousMode = DisplayContext.debugMode;
        // A new map is built on each call, holding the platform values, maker, model, OS release,
        // API level and target SDK.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(strings[8], strings[4]);
        map.put(strings[7], strings[3]);
        map.put(strings[10], Build.MANUFACTURER);
        map.put(strings[6], Build.MODEL);
        map.put(strings[11], VERSION.RELEASE);
        map.put(strings[5], Integer.toString(VERSION.SDK_INT));
        map.put(strings[9], this.getTargetSdkVersion());
        if (PaymentMethod.counter == 0) return map;
        DisplayContext.debugMode = !previousMode;
        return map;
    }

    @Override
    protected void logDebug(String message) {
        Log.d(logTag, message);
    }

    @Override
    protected void logWarning(String message, Throwable throwable) {
        if (throwable == null) {
            Log.w(logTag, message);
            if (!DisplayContext.debugMode) return;
        }
        Log.w(logTag, message, throwable);
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected void hideProgress() {
        UiSafeUtil.dismissProgress(this.progress);
    }

    @Override
    protected void hideProgressIfFinishing() {
        // Dismisses only when the context is an Activity that is finishing; any other context
        // keeps the dialog as it is.
        Context context = this.displayContext.getContext();
        if (!(context instanceof Activity)) return;
        if (!((Activity) context).isFinishing()) return;
        UiSafeUtil.dismissProgress(this.progress);
    }

    @Override
    protected void showNetworkError(boolean cancellable) {
        // Posted so the error UI is built on the handler's thread; the cancellable flag is handed
        // to the callback unchanged.
        this.handler.post(new PaymentCallback(this, cancellable));
    }

    @Override
    protected void updateProgress(boolean show) {
        if (show) {
            this.progress.acquire();
            if (!DisplayContext.debugMode) return;
        }
        this.progress.reset();
    }

    @Override
    protected synchronized void abort() {
        // Synchronized with handleResponse, so once this is set no further ResponseHandler is
        // posted unless setStopped clears the flag.
        this.stopped = true;
        if (this.webView != null) {
            this.webView.stopLoading();
        }
    }

    @Override
    protected void removeWebView() {
        // True only on the thread that built this process; hide receives the handler only when
        // called from any other thread.
        boolean sameThread = Thread.currentThread().getId() == this.threadId;
        this.displayContext.hide(this.webView, sameThread ? null : this.handler);
    }

    @Override
    protected synchronized void handleResponse(String url, byte[] body, int width, String script) {
        // Responses after an abort are dropped; otherwise the work is posted to the handler thread
        // and the progress dialog is acquired.
        if (!this.stopped) {
            this.handler.post(new ResponseHandler(this, script, width, url, body));
            this.updateProgress(true);
        }
    }

    @Override
    protected void startMelrivelPayment(String token, String extra) {
        // A new helper is made on each call, using the environment from the payment options and
        // the display context's current activity.
        new MelrivelHelper(this, this.getPaymentOptions().getMELRIVELEnvironment()).startPayment(this.displayContext.getCurrentActivity(), token);
    }

    @Override
    protected void startMelrivelRegistration(String token) {
        new MelrivelHelper(this, this.getPaymentOptions().getMELRIVELEnvironment()).startRegistration(this.displayContext.getCurrentActivity(), token);
    }

    @Override
    protected void onComplete() {
        super.onComplete();
    }

    @Override
    protected void onError(Exception exception) {
        super.onError(exception);
    }

    @Override
    protected String getLanguageCode() {
        // Language of the JVM default locale, e.g. "de" for a de_CH locale.
        return Locale.getDefault().getLanguage();
    }

    protected void dismissDisplay() {
        this.displayContext.getCurrentActivity();
    }

    @SuppressLint(value={"NewApi"})
    private SecureWebView createWebView() {
        // The view fills its parent in both directions and allows JavaScript and zoom.
        SecureWebView secureWebView = new SecureWebView(this.displayContext.getContext());
        secureWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        secureWebView.setTimeout(40000);
        WebSettings webSettings = secureWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API 11, hence the runtime check and the NewApi
        // suppression; the on-screen zoom buttons are hidden while zoom gestures stay on.
        if (VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        // The client is handed this process.
        secureWebView.setWebViewClient(new PaymentWebViewClient(this));
        secureWebView.setWebChromeClient(new WebChromeClient());
        return secureWebView;
    }

    private String getNwIndicatorMessage() {
        // Text comes from the display context's resource provider for the current context.
        return this.displayContext.getResourceProvider().getNWIndicatorMessageText(this.displayContext.getContext());
    }

    private String getTargetSdkVersion() {
        String version;
        try {
            Context context = this.displayContext.getContext();
            // Flag 0 asks for no extra metadata, since only targetSdkVersion is read; a missing
            // package yields an empty string instead of an exception.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            version = Integer.toString(applicationInfo.targetSdkVersion);
        }
        catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return version;
    }

    /**
     * Each static helper from here on forwards to the given process, letting other classes in this
     * package reach private state and protected base methods.
     */
    static boolean isStopped(AndroidPaymentProcess process) {
        return process.stopped;
    }

    static String getSuccessUrl(AndroidPaymentProcess process) {
        return process.getSuccessUrl();
    }

    /**
     * Returns the value it stored, so a caller can set and test in one expression.
     */
    static boolean setStopped(AndroidPaymentProcess process, boolean stopped) {
        process.stopped = stopped;
        return stopped;
    }

    static void reportError(AndroidPaymentProcess process, Exception exception, Map<String, String> map) throws IllegalArgumentException {
        process.handleError(exception, map);
    }

    /**
     * Same call as showMessage: both forward to updateStatus.
     */
    static void reportStatus(AndroidPaymentProcess process, String status) {
        process.updateStatus(status);
    }

    static void reportTransaction(AndroidPaymentProcess process, String transactionId, String methodId, String alias, String maskedNumber, Integer expiryYear, Integer expiryMonth, String holder, Map<String, String> map) {
        process.handleTransaction(transactionId, methodId, alias, maskedNumber, expiryYear, expiryMonth, holder, map);
    }

    static String getCancelUrl(AndroidPaymentProcess process) {
        return process.getCancelUrl();
    }

    static String getErrorUrl(AndroidPaymentProcess process) {
        return process.getErrorUrl();
    }

    static Exception createException(AndroidPaymentProcess process, int code, PaymentMethodType paymentMethodType) {
        return process.createPaymentError(code, paymentMethodType);
    }

    static void showMessage(AndroidPaymentProcess process, String message) {
        process.updateStatus(message);
    }

    static Exception buildException(AndroidPaymentProcess process, String message) {
        return process.createError(message);
    }

    static DisplayContext getDisplayContext(AndroidPaymentProcess process) {
        return process.displayContext;
    }

    static void retry(AndroidPaymentProcess process) throws IllegalStateException {
        process.retry();
    }

    static SecureWebView getWebView(AndroidPaymentProcess process) {
        return process.webView;
    }

    /**
     * Returns the view it stored; passing null clears it, after which abort skips stopLoading.
     */
    static SecureWebView setWebView(AndroidPaymentProcess process, SecureWebView secureWebView) {
        process.webView = secureWebView;
        return secureWebView;
    }

    /**
     * Makes a fresh view on each call without storing it; a caller must pass it to setWebView for
     * abort and removeWebView to see it.
     */
    static SecureWebView newWebView(AndroidPaymentProcess process) {
        return process.createWebView();
    }

}
