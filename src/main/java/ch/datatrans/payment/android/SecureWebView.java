/*
 * A web view that installs its own client at construction and passes client, timeout and script
 * settings to that client through static helpers. Callers therefore never replace the installed
 * client. Loading a payment URL records it with the client first, and stopping calls the client's
 * timer stop before stopping the view. The payment URL test is static and is also used by
 * PaymentWebViewClient.
 */
package ch.datatrans.payment.android;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class SecureWebView extends WebView
{

    public SecureWebView(Context context)
    {
        super(context);
        // The client is installed through super because this class's own setWebViewClient only
        // assigns a delegate.
        client = new PaymentWebViewClient2(this, this);
        super.setWebViewClient(client);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding)
    {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
    {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url)
    {
        // The URL is recorded with the client before the load begins, and only when it passes the
        // payment URL test.
        if(isPaymentUrl(url))
            PaymentWebViewClient2.trackUrl(client, url);
        super.loadUrl(url);
    }

    public WebViewClient getWebViewClient()
    {
        // Returns the delegate given to setWebViewClient, not the client that is actually
        // installed.
        return PaymentWebViewClient2.delegateOf(client);
    }

    @Override
    public void setWebViewClient(WebViewClient delegate)
    {
        // Does not replace the installed client; the given client becomes its delegate.
        PaymentWebViewClient2.assignDelegate(client, delegate);
    }

    @Override
    public void stopLoading()
    {
        // The client's timer is stopped before the view stops loading.
        PaymentWebViewClient2.stopTimer(client);
        super.stopLoading();
    }

    static boolean isPaymentUrl(String url)
    {
        // A null URL is never a payment URL; otherwise a match is a prefix test against either of
        // two fixed strings.
        return url != null && (url.startsWith(STRINGS[1]) || url.startsWith(STRINGS[0]));
    }

    int getTimeout()
    {
        return PaymentWebViewClient2.timeoutOf(client);
    }

    void setTimeout(int timeoutMillis)
    {
        PaymentWebViewClient2.assignTimeout(client, timeoutMillis);
    }

    void setScript(String script, int width)
    {
        PaymentWebViewClient2.assignScript(client, script, width);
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
                key = 28;
                break;
            case 1:
                key = 51;
                break;
            case 2:
                key = 25;
                break;
            case 3:
                key = 116;
                break;
            default:
                key = 4;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        return (new String(ac)).intern();
    }

    private static final String STRINGS[] = {
        decode(""), decode("")
    };
    private PaymentWebViewClient2 client;
}
