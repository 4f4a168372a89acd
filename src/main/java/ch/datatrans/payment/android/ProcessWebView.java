/*
 * A WebView that always installs its own TimeoutWebViewClient and sends client, timeout and script
 * settings through it. A caller's setWebViewClient stores the caller's client as the delegate
 * inside that wrapper instead of replacing the wrapper. loadUrl records process URLs on the
 * wrapper before loading, and stopLoading cancels the wrapper's timer first.
 */
package ch.datatrans.payment.android;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ProcessWebView extends WebView {

    public ProcessWebView(Context context) {
        super(context);

        // super.setWebViewClient is needed because the overridden setWebViewClient only sets the
        // delegate. The client field is already assigned here, since field initializers run right
        // after super(context) returns.
        super.setWebViewClient(this.client);
    }

    @Override
    public void loadData(String html, String contentType, String encoding) {
        super.loadData(html, contentType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String html, String contentType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, html, contentType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        // Only URLs that pass isProcessUrl are recorded on the client; all other URLs load without
        // being recorded.
        if (isProcessUrl(url))
            TimeoutWebViewClient.setCurrentUrlOf(this.client, url);
        super.loadUrl(url);
    }

    /**
     * Returns the caller's delegate, not the wrapper that the WebView actually uses.
     */
    public WebViewClient getWebViewClient() {
        return TimeoutWebViewClient.getDelegateOf(this.client);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        TimeoutWebViewClient.setDelegateOf(this.client, client);
    }

    @Override
    public void stopLoading() {
        // The timer is cancelled before super.stopLoading runs.
        TimeoutWebViewClient.cancelTimerOf(this.client);
        super.stopLoading();
    }


    int getTimeoutMillis() {
        return TimeoutWebViewClient.getTimeoutMillisOf(this.client);
    }

    void setTimeoutMillis(int timeoutMillis) {
        TimeoutWebViewClient.setTimeoutMillisOf(this.client, timeoutMillis);
    }


    void setScript(String script, int width) {
        TimeoutWebViewClient.setScriptOf(this.client, script, width);
    }


    static boolean isProcessUrl(String url) {
        // A null URL returns false instead of throwing. The strings[1] prefix is checked before
        // strings[0].
        return url != null && (url.startsWith(strings[1]) || url.startsWith(strings[0]));
    }


    /**
     * Although it is declared below the constructor, this field is initialized before the
     * constructor body runs, like every instance field initializer.
     */
    private TimeoutWebViewClient client = new TimeoutWebViewClient(this, this);

    /**
     * Both prefixes are decoded once, when the class loads.
     */
    private static final String[] strings = {
            decode(""),
            decode("")
    };

    // strings are stored XOR-encoded with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key is chosen by position modulo 5. For index 3, 3 % 5 = 3 selects key 10.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
