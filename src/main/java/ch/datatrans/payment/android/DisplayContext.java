/*
 * Holds where the payment web view is shown: a caller-supplied container view, or a full-screen
 * dialog created when no container is given. Callers construct it with a resource provider and
 * either a Context or a ViewGroup, then call a createDialog overload before the show and hide
 * methods. Those methods pick the dialog when one exists. The static debugMode and activeFlag
 * decide whether the container step also follows the dialog. getCurrentActivity falls back to the
 * Context when no activity was set.
 */
package ch.datatrans.payment.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

public class DisplayContext
{

    /**
     * Shared by both public constructors, so a null provider is rejected before the context or
     * container is checked.
     */
    private DisplayContext(IResourceProvider resourceProvider)
    {
        if(resourceProvider == null)
            throw new IllegalArgumentException(STRINGS[4]);
        else
            this.resourceProvider = resourceProvider;
    }

    public DisplayContext(IResourceProvider resourceProvider, Context context)
    {
        this(resourceProvider);
        if(context == null)
        {
            throw new IllegalArgumentException(STRINGS[3]);
        } else
        {
            this.context = context;
            return;
        }
    }

    public DisplayContext(IResourceProvider resourceProvider, ViewGroup container)
    {
        this(resourceProvider);
        if(container == null)
        {
            throw new IllegalArgumentException(STRINGS[2]);
        } else
        {
            this.container = container;
            // The context is taken from the container, so this path sets both fields, while the
            // Context path leaves container null.
            context = container.getContext();
            return;
        }
    }

    public void setCurrentActivity(Activity activity)
    {
        currentActivity = activity;
    }

    /**
     * With the Context constructor, this call is what makes dialog non-null; showInDialog and hide
     * otherwise go straight to the container.
     */
    void createDialog(AndroidPaymentProcess process)
    {
        if(process == null)
            throw new IllegalArgumentException(STRINGS[0]);
        // A dialog is only needed when no container view was supplied
        if(container == null)
            dialog = new LoadingDialog(this, context, android.R.style.Theme, process);
    }

    void showInDialog(WebView webview)
    {
        if(dialog != null)
        {
            // Android requires requestWindowFeature to come before setContentView, which fixes the
            // order of these calls.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(webview);
            dialog.show();
            // With debugMode set and a container present, control falls through to
            // container.addView.
            if(!debugMode || container == null)
                return;
        }
        container.addView(webview);
    }

    void hide(WebView webview, Handler handler)
    {
        if(dialog != null)
        {
            // With debugMode set, removal from the container follows the dismissal.
            UiSafeUtil.dismissDialog(dialog);
            if(!debugMode)
                return;
        }
        UiSafeUtil.removeViewSafely(webview, container, handler);
    }

    /**
     * Same rule as the AndroidPaymentProcess overload, but builds a ProcessDialog for a
     * PaymentWebFlow.
     */
    void createDialog(PaymentWebFlow paymentWebFlow) {

        if (paymentWebFlow == null)
            throw new IllegalArgumentException(STRINGS[0]);

        if (this.container == null) {
            this.dialog = new ProcessDialog(this, this.context, android.R.style.Theme, paymentWebFlow);
        }
    }

    void show(WebView webView) {
        if (this.dialog != null) {
            // Unlike showInDialog, this sets a title from STRINGS[1] and requests no window
            // feature.
            this.dialog.setTitle(STRINGS[1]);
            this.dialog.setContentView(webView);
            this.dialog.show();
            // Here activeFlag rather than debugMode decides whether the container step follows the
            // dialog; 0 stops after the dialog.
            if (activeFlag == 0) {
                return;
            }
        }

        this.container.addView(webView);
    }

    void detachView(WebView webView, Handler mHandler) {
        if (this.dialog != null) {
            UiSafeUtil.dismissDialog(this.dialog);
            // Mirrors show: a non-zero activeFlag also removes the view from the container.
            if (activeFlag == 0) {
                return;
            }
        }
        UiSafeUtil.removeViewSafely(webView, this.container, mHandler);
    }

    Context getContext()
    {
        return context;
    }

    /**
     * On first call the Context is cached as the activity if it is one, so later calls skip the
     * check; with neither set, IllegalStateException is thrown.
     */
    Activity getCurrentActivity()
    {
        if(currentActivity == null && (context instanceof Activity))
            currentActivity = (Activity)context;
        if(currentActivity == null)
            throw new IllegalStateException(STRINGS[1]);
        return currentActivity;
    }

    IResourceProvider getResourceProvider()
    {
        return resourceProvider;
    }

    // Strings are stored XOR-masked with a five-value key
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 117;
                break;
            case 1:
                key = 46;
                break;
            case 2:
                key = 26;
                break;
            case 3:
                key = 111;
                break;
            default:
                key = 108;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        return (new String(ac)).intern();
    }

    /**
     * Index 0 is the null-process message, 1 both the dialog title and the missing-activity
     * message, and 2 to 4 the null container, context and provider messages.
     */
    private static final String STRINGS[] = {
        decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private Activity currentActivity;
    private Context context;
    private ViewGroup container;
    private Dialog dialog;
    private IResourceProvider resourceProvider;
    // When set, both the dialog and, where there is one, the container paths are taken
    public static boolean debugMode;

    /**
     * Zero keeps show and detachView on the dialog alone when a dialog exists; any other value
     * adds the container step.
     */
    public static int activeFlag;

}
