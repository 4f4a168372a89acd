/*
 * Runs a payment or alias registration in a SecureWebView that is hosted either in a full-screen
 * BackAwareDialog (the Context constructors) or in a caller-supplied ViewGroup (the container
 * constructor). Each constructor records the creating thread's id and a Handler. Page display and
 * the network error dialog are always posted through that Handler, and view removal is posted when
 * called from another thread. The synchronized abort and handleResponse share the finished flag,
 * so once abort has run, later responses no longer post a view. The progress indicator is built
 * once from the resource provider's text and is shown, reset or dismissed by the progress
 * callbacks.
 */
package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentProcess;

import java.util.Locale;

/**
 * A payment process implemented with an HTML view.
 *
 */
final class WebPaymentProcess extends PaymentProcess
{
    /**
     * Set only by the container constructor; the dialog constructors leave it null.
     */
    private ViewGroup container;
    private Context context;
    /**
     * Null when a container is used, which makes removeWebView take the view-removal path instead
     * of dismissing a dialog.
     */
    private Dialog dialog;

    /**
     * Guarded by the object's monitor through abort and handleResponse; it is only ever set to
     * true.
     */
    private boolean finished;
    private Handler handler;
    private SecureWebView webView;
    private ProgressHelper indicator;
    /**
     * Id of the thread that built this process, compared in removeWebView to decide whether the
     * removal task can run directly.
     */
    private long threadId;
    private IResourceProvider resourceProvider;

    private static final String logTag = decode("");
    private static final String[] messages = { decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("") };

    /**
     * Reverses the XOR encoding of the string constants.
     */
    private static String decode(final String encoded)
    {
        // The XOR key cycles through five values by position modulo 5, so applying the same
        // routine twice gives back the input; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Instantiates the payment process.
     *
     * @param context the context to use for the view
     * @param payment the payment info
     */
    WebPaymentProcess(final IResourceProvider resourceProvider, final Context context, final Payment payment) throws IllegalArgumentException
    {
        super(payment);

        // The context is checked before the provider, so with both null the context message is the
        // one reported.
        if (context == null) {
            throw new IllegalArgumentException(
                messages[1]);
        }

        if (resourceProvider == null) {
            throw new IllegalArgumentException(
                messages[0]);
        }

        this.resourceProvider = resourceProvider;
        this.context = context;
        this.dialog = new BackAwareDialog(this, this.context, android.R.style.Theme);
        // A Handler built without arguments binds to the current thread's Looper, so the
        // constructor must run on a thread that has one, normally the UI thread.
        this.handler = new Handler();
        this.threadId = Thread.currentThread().getId();
        this.indicator = new ProgressHelper(this.context,
            this.resourceProvider.getNWIndicatorMessageText(this.context));
    }

    /**
     * Instantiates the payment process.
     * @param resourceProvider the provider of the texts to display
     * @param container the view group that hosts the view
     * @param payment the payment info
     */
    WebPaymentProcess(final IResourceProvider resourceProvider, final ViewGroup container, final Payment payment,
        final PaymentMethod paymentMethod) throws IllegalArgumentException
    {
        super(payment, paymentMethod);

        if (container == null) {
            throw new IllegalArgumentException(
                messages[4]);
        }

        if (resourceProvider == null) {
            throw new IllegalArgumentException(
                messages[0]);
        }

        this.resourceProvider = resourceProvider;
        this.container = container;
        // The context comes from the container, so the indicator and later web views share the
        // container's context.
        this.context = container.getContext();
        this.handler = new Handler();
        this.threadId = Thread.currentThread().getId();
        this.indicator = new ProgressHelper(this.context, this.resourceProvider
            .getNWIndicatorMessageText(this.context));
    }

    /**
     * Instantiates the payment process.
     *
     * @param context the context to use for the view
     * @param payment the payment info
     */
    WebPaymentProcess(final IResourceProvider resourceProvider, final Context context, final Payment payment,
        final PaymentMethod paymentMethod) throws IllegalArgumentException
    {
        super(payment, paymentMethod);
        boolean flag = PaymentProcessAndroid.controlFlag;

        if (context == null) {
            throw new IllegalArgumentException(
                messages[1]);
        }

        if (resourceProvider == null) {
            throw new IllegalArgumentException(
                messages[0]);
        }

        this.resourceProvider = resourceProvider;
        this.context = context;
        this.dialog = new BackAwareDialog(this, this.context, android.R.style.Theme);
        this.handler = new Handler();
        this.threadId = Thread.currentThread().getId();
        this.indicator = new ProgressHelper(this.context, this.resourceProvider
            .getNWIndicatorMessageText(this.context));

        // The shared flag is flipped only while the counter is set.
        if (PaymentMethod.checkFlag != 0) {
            PaymentProcessAndroid.controlFlag = !flag;
        }
    }

    /**
     * Instantiates the payment process.
     *
     * @param context the context to use for the view
     * @param aliasReq the alias registration info
     */
    public WebPaymentProcess(final IResourceProvider resourceProvider, final Context context,
        final AliasRequest aliasReq)
    {
        // Public alias registration entry point; it always uses a dialog, never a container.
        super(aliasReq);

        if (context == null) {
            throw new IllegalArgumentException(
                messages[1]);
        }

        if (resourceProvider == null) {
            throw new IllegalArgumentException(
                messages[0]);
        }

        this.resourceProvider = resourceProvider;
        this.context = context;
        this.dialog = new BackAwareDialog(this, this.context, android.R.style.Theme);
        this.handler = new Handler();
        this.threadId = Thread.currentThread().getId();
        this.indicator = new ProgressHelper(this.context, this.resourceProvider
            .getNWIndicatorMessageText(this.context));
    }

    /** {@inheritDoc} */
    @Override
    protected void logWarning(final String message, final Throwable error)
    {
        // Without an error only the message is logged; with an error the throwable is logged with
        // its stack trace.
        if (error == null) {
            Log.w(logTag, message);
            if (!PaymentProcessAndroid.controlFlag) {
                return;
            }
        }

        Log.w(logTag, message, error);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isReady()
    {
        // The web view needs no preparation, so the process always reports itself ready.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void hideProgress()
    {
        closeIndicator(this.indicator);
    }

    /** {@inheritDoc} */
    @Override
    protected void hideProgressIfFinishing()
    {
        // Only an Activity can report finishing; for any other context nothing is dismissed here.
        if (this.context instanceof Activity) {
            Activity activity = (Activity) this.context;
            if (activity.isFinishing()) {
                closeIndicator(this.indicator);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void showNetworkError(final boolean cancellable)
    {
        // Posted so the dialog is built on the Handler's thread whatever thread reports the error.
        this.handler.post(new NetworkErrorDialogTask(this, cancellable));
    }

    /** {@inheritDoc} */
    @Override
    protected void updateProgress(final boolean show)
    {
        if (show) {
            this.indicator.show();
            if (!PaymentProcessAndroid.controlFlag) {
                return;
            }
        }

        // With show false the indicator is reset and hidden instead of shown.
        this.indicator.resetAndHide();
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized void abort()
    {
        // Set before stopping the load so a response arriving during the stop is dropped by
        // handleResponse.
        this.finished = true;
        if (this.webView != null) {
            this.webView.stopLoading();
        }
    }

    /**
     * {@inheritDoc}
     *
     * A dialog is dismissed; without a dialog the view is removed, directly on the
     * creating thread or else through the handler.
     */
    @Override
    protected void removeWebView()
    {
        boolean flag = PaymentProcessAndroid.controlFlag;
        if (this.dialog != null) {
            dismissDialog(this.dialog);
            if (!flag) {
                return;
            }
        }

        Runnable task = new RemoveViewTask(this);
        // When already on the creating thread the view is removed at once rather than waiting for
        // the posted task.
        if (Thread.currentThread().getId() == this.threadId) {
            task.run();
            if (!flag) {
                return;
            }
        }

        this.handler.post(task);
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized void handleResponse(final String url, final byte[] body, final int width, final String script)
    {
        // Checked under the same lock as abort, so a response racing an abort either posts before
        // finished is set or not at all.
        if (!this.finished) {
            this.handler.post(new ShowPostViewTask(this, script, width, url, body));
            // The indicator is shown until the posted view takes over.
            updateProgress(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getLanguageCode()
    {
        // For example, with a German default locale this returns "de".
        return Locale.getDefault().getLanguage();
    }

    /**
     * The only newer API call, setDisplayZoomControls, runs behind the Honeycomb version check
     * below.
     */
    @SuppressLint("NewApi")
    private SecureWebView createWebView()
    {
        SecureWebView view = new SecureWebView(this.context);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
        // Timeout value handed to SecureWebView, which applies it.
        view.setTimeout(40000);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // On Honeycomb and later the on-screen zoom buttons are hidden while pinch zoom stays
        // enabled; older versions lack this setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }

        // A plain WebChromeClient is set so JavaScript dialogs and progress events are handled by
        // the default implementation.
        view.setWebChromeClient(new WebChromeClient());

        return view;
    }

    private void dismissDialog(final Dialog dialog)
    {
        // Dialog.dismiss can throw IllegalArgumentException when its window is no longer attached,
        // for example after the activity is gone; the error is logged and removal continues.
        try {
            dialog.dismiss();
        }
        catch (IllegalArgumentException e) {
            Log.w(logTag, messages[5]);
            Log.e(logTag, messages[3]);
        }
    }

    /**
     * Static accessors like this one give other classes in the package access to the process's
     * private state.
     */
    static Context getContext(WebPaymentProcess process)
    {
        return process.context;
    }

    static IResourceProvider getResourceProvider(WebPaymentProcess process)
    {
        return process.resourceProvider;
    }

    static ViewGroup getContainer(WebPaymentProcess process)
    {
        return process.container;
    }

    static Dialog getDialog(WebPaymentProcess process)
    {
        return process.dialog;
    }

    static SecureWebView getWebView(WebPaymentProcess process)
    {
        return process.webView;
    }

    /**
     * Stores the view that abort later stops and getWebView returns; it may be set to null.
     */
    static void setWebView(WebPaymentProcess process, SecureWebView webView)
    {
        process.webView = webView;
    }

    static SecureWebView newWebView(WebPaymentProcess process)
    {
        return process.createWebView();
    }

    /**
     * Delegates to the inherited retry so callers outside the class can restart the process.
     */
    static void retry(WebPaymentProcess process)
    {
        process.retry();
    }

    private void closeIndicator(final ProgressHelper indicator)
    {
        try {
            // Same guard as dismissDialog: a detached window throws IllegalArgumentException,
            // which is logged instead of propagated.
            indicator.dismissNow();
        }
        catch (IllegalArgumentException e) {
            Log.w(logTag, messages[2]);
            Log.e(logTag, messages[3]);
        }
    }

}
