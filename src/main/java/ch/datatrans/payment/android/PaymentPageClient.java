/*
 * Watches page loads in the payment web flow and turns arrivals at the flow's success, cancel or
 * error address into outcomes on a PaymentWebFlow controller. onPageStarted first checks
 * ProcessWebView.isProcessUrl and the controller's stopped flag, then compares the URL against the
 * success, cancel and error prefixes. A match marks the controller stopped, halts loading and
 * reports a transaction, a completion or an error. Any other process URL turns the progress
 * indicator on, and onPageFinished turns it off. Both callbacks lock on the controller, and
 * WebView load and SSL failures are reported to it as exceptions.
 */
package ch.datatrans.payment.android;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

class PaymentPageClient extends WebViewClient {
    /**
     * Filled once by the static block; callers index into it by position, so reordering entries
     * changes which query key or message each lookup uses.
     */
    private static final String[] strings;
    final PaymentWebFlow controller;

    static {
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
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Strings are stored XOR-ed with a repeating five-value mask.
    private static String decode(String text) {
        // toCharArray returns a fresh array, so the in-place XOR does not touch the argument;
        // applying the same mask twice restores the input.
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five characters, so index 7 uses the same mask as index 2.
            switch (index % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 106;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    /**
     * The controller is both the target of every report and the lock both page callbacks hold.
     */
    PaymentPageClient(PaymentWebFlow controller) {
        this.controller = controller;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Holding the controller's lock keeps the stopped test and the progress update from
        // interleaving with onPageStarted marking the flow stopped.
        synchronized (this.controller) {
            if (ProcessWebView.isProcessUrl(url)) {
                if (!PaymentWebFlow.isStopped(this.controller)) {
                    this.controller.updateProgress(false);
                    view.requestFocusFromTouch();
                }
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        int fallThrough = DisplayContext.activeFlag;
        synchronized (this.controller) {
            if (ProcessWebView.isProcessUrl(url)) {
                if (!PaymentWebFlow.isStopped(this.controller)) {
                    // startsWith lets the success address carry a query string, which is then
                    // parsed for the result fields.
                    if (url.startsWith(PaymentWebFlow.getSuccessUrl(this.controller))) {
                        // The flag is set before stopLoading, so callbacks for this load that
                        // arrive afterwards see a stopped flow and do nothing.
                        PaymentWebFlow.setStopped(this.controller, true);
                        view.stopLoading();
                        Map<String, String> params = parseQuery(url);
                        String errorCode = params.get(strings[7]);
                        // A success redirect without the key at strings[7] is reported as an error
                        // instead of a transaction.
                        if (errorCode == null) {
                            PaymentWebFlow.reportError(this.controller, new RuntimeException(strings[4]));
                            return;
                        }
                        String maskedPan = params.get(strings[8]);
                        String customKey = params.get(strings[3]);
                        String adhoc = params.get(strings[1]);
                        String yearValue = params.get(strings[6]);
                        Integer yyyy = null;
                        if (yearValue != null || fallThrough != 0) {
                            // A two-digit year is moved into the 2000s, so "27" becomes 2027.
                            yyyy = Integer.parseInt(yearValue) + 2000;
                        }
                        String monthValue = params.get(strings[11]);
                        Integer mm = null;
                        if (monthValue != null || fallThrough != 0) {
                            mm = Integer.parseInt(monthValue);
                        }
                        // The name is built from up to two parts: first "Ann" alone gives "Ann",
                        // last "Lee" alone gives " Lee" with a leading space, both give "Ann Lee",
                        // neither gives "".
                        String maskedCardName = "";
                        String maskedCardNameFirst = params.get(strings[10]);
                        if (maskedCardNameFirst != null) {
                            maskedCardName = maskedCardName + maskedCardNameFirst;
                        }
                        String maskedCardNameLast = params.get(strings[9]);
                        if (maskedCardNameLast != null) {
                            maskedCardName = maskedCardName + " " + maskedCardNameLast;
                        }
                        PaymentWebFlow.reportTransaction(this.controller, errorCode, maskedPan, customKey, adhoc, yyyy, mm, maskedCardName);
                        if (fallThrough == 0) {
                            return;
                        }
                    }
                    // Cancel stops the flow and completes it without reporting a transaction or an
                    // error.
                    if (url.startsWith(PaymentWebFlow.getCancelUrl(this.controller))) {
                        PaymentWebFlow.setStopped(this.controller, true);
                        view.stopLoading();
                        this.controller.complete();
                        if (fallThrough == 0) {
                            return;
                        }
                    }
                    if (url.startsWith(PaymentWebFlow.getErrorUrl(this.controller))) {
                        PaymentWebFlow.setStopped(this.controller, true);
                        view.stopLoading();
                        String code = parseQuery(url).get(strings[2]);
                        // Stays -1 when the code parameter is absent or not a number, and that
                        // value is what createStatusException receives.
                        int statusCode = -1;
                        if (code != null) {
                            try {
                                statusCode = Integer.parseInt(code);
                            } catch (NumberFormatException exception) {
                                Log.e(strings[0], strings[5] + code);
                            }
                        }
                        PaymentWebFlow.reportError(this.controller, PaymentWebFlow.createStatusException(this.controller, statusCode));
                        if (fallThrough == 0) {
                            return;
                        }
                    }
                    // Reached for process URLs that are not terminal; progress is shown until
                    // onPageFinished clears it.
                    this.controller.updateProgress(true);
                }
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Loading stops, progress is hidden and strings[13] is loaded in place of the failed page
        // before the error is reported with the WebView's description.
        view.stopLoading();
        this.controller.updateProgress(false);
        view.loadUrl(strings[13]);
        PaymentWebFlow.reportError(this.controller, PaymentWebFlow.createErrorException(this.controller, description));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling the handler aborts the load instead of proceeding past the certificate
        // problem; the SslError's text is appended to the reported message.
        handler.cancel();
        PaymentWebFlow.reportError(this.controller, new SSLException(strings[12] + error.toString()));
    }

    /**
     * Returns an empty map when the URL has no query; each piece that splits into more than one
     * part becomes a key and value, and a repeated key keeps its last value because HashMap.put
     * replaces. A malformed URL is rethrown as IllegalArgumentException.
     */
    private Map<String, String> parseQuery(String url) {
        try {
            Map<String, String> params = new HashMap<>();
            String query = new URL(url).getQuery();
            if (query != null) {
                String[] pairs = query.split("");
                if (pairs != null) {
                    for (int i = 0; i < pairs.length; i++) {
                        String[] keyValue = pairs[i].split("");
                        if (keyValue.length > 1) {
                            params.put(keyValue[0], keyValue[1]);
                        }
                    }
                }
            }
            return params;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(strings[14]);
        }
    }
}
