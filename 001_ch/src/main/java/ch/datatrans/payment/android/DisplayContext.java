package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;

public
class DisplayContext {

    public static int activeFlag;

    public DisplayContext(IResourceProvider provider, Context context) {
        this(provider);

        if (context == null)
            throw new IllegalArgumentException(strings[2]);

        this.context = context;

    }

    public DisplayContext(IResourceProvider provider, ViewGroup container) {
        this(provider);

        if (container == null)
            throw new IllegalArgumentException(strings[3]);

        this.container = container;
        this.context = container.getContext();
    }

    private DisplayContext(IResourceProvider provider) {

        if (provider == null)
            throw new IllegalArgumentException(strings[4]);

        this.resourceProvider = provider;
    }


    void createDialog(PaymentWebFlow paymentWebFlow) {

        if (paymentWebFlow == null)
            throw new IllegalArgumentException(strings[0]);

        if (this.container == null) {
            // platform theme resource id
            this.dialog = new ProcessDialog(this, this.context, 16973829, paymentWebFlow);
        }
    }

    void show(WebView webView) {
        if (this.dialog != null) {
            this.dialog.setTitle(strings[1]);
            this.dialog.setContentView(webView);
            this.dialog.show();
            if (activeFlag == 0) {
                return;
            }
        }

        this.container.addView(webView);
    }

    void attachView(WebView webView, Handler mHandler) {
        if (this.dialog != null) {
            UiSafeUtil.dismissDialog(this.dialog);
            if (activeFlag == 0) {
                return;
            }
        }
        UiSafeUtil.removeViewSafely(webView, this.container, mHandler);
    }

    Context getContext() {
        return this.context;
    }

    IResourceProvider getResourceProvider() {
        return this.resourceProvider;
    }


    private Dialog dialog;
    private Context context;
    private ViewGroup container;
    private IResourceProvider resourceProvider;

    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // strings are stored XOR-encoded with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
