/*
 * Turns page events inside a payment web view into a reported outcome for the controller. Each
 * page callback locks on the shared controller. Once a success, cancel, error or message page sets
 * the stopped flag, later page events for payment URLs are ignored. Page starts are matched by
 * prefix against the controller's success, cancel and error URLs, and the parsed query parameters
 * are passed along with the report. Load errors and certificate errors report failures with an
 * empty parameter map.
 */
package ch.datatrans.payment.android;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.datatrans.payment.PaymentMethodType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

class PaymentWebViewClient extends WebViewClient
{

    /**
     * Clears the progress indicator and takes touch focus only for payment URLs while the process
     * still runs, so a page that finishes after a stop leaves the display alone.
     */
    @Override
    public void onPageFinished(WebView webview, String url)
    {
        synchronized(controller)
        {
            if(SecureWebView.isPaymentUrl(url) && !AndroidPaymentProcess.isStopped(controller))
            {
                controller.updateProgress(false);
                webview.requestFocusFromTouch();
            }
        }
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap bitmap)
    {
        boolean debug = DisplayContext.debugMode;
        synchronized(controller)
        {
            // Every terminal branch below sets the stopped flag before reporting, so later page
            // starts return here.
            if(!SecureWebView.isPaymentUrl(url) || AndroidPaymentProcess.isStopped(controller))
                return;
            Map<String, String> map = parseQuery(url);
            String methodId = map.get(STRINGS[2]);
            // A success URL without a transaction id is reported as an error carrying the parsed
            // parameters instead of as a transaction.
            if(url.startsWith(AndroidPaymentProcess.getSuccessUrl(controller)))
            {
                AndroidPaymentProcess.setStopped(controller, true);
                webview.stopLoading();
                String transactionId = map.get(STRINGS[13]);
                if(transactionId == null)
                {
                    AndroidPaymentProcess.reportError(controller, new RuntimeException(STRINGS[5]), map);
                    return;
                }
                String alias = map.get(STRINGS[9]);
                String maskedNumber = map.get(STRINGS[15]);
                String yearText = map.get(STRINGS[4]);
                Integer expiryYear;
                // The year parameter holds two digits offset by 2000, so "27" becomes 2027; an
                // absent year leaves the value null.
                if(yearText != null || debug)
                    expiryYear = Integer.parseInt(yearText) + 2000;
                else
                    expiryYear = null;
                String monthText = map.get(STRINGS[14]);
                Integer expiryMonth;
                if(monthText != null || debug)
                    expiryMonth = Integer.parseInt(monthText);
                else
                    expiryMonth = null;
                // Builds the holder name by joining two parameters with a space. For example, "A"
                // and "B" give "A B", and if only the second is present the result is " B".
                String holder = "";
                String firstPart = map.get(STRINGS[7]);
                if(firstPart != null)
                    holder = holder + firstPart;
                String secondPart = map.get(STRINGS[16]);
                if(secondPart != null)
                    holder = holder + " " + secondPart;
                // A URL containing this marker reports only a status, not the transaction details.
                boolean statusOnly = url.contains(STRINGS[11]);
                if(statusOnly)
                    AndroidPaymentProcess.reportStatus(controller, STRINGS[6]);
                if(!statusOnly || debug)
                    AndroidPaymentProcess.reportTransaction(controller, transactionId, methodId, alias, maskedNumber, expiryYear, expiryMonth, holder, map);
                // Outside debug mode each matched branch returns here, so only one outcome is
                // reported and the progress update at the end is skipped.
                if(!debug)
                    return;
            }
            if(url.startsWith(AndroidPaymentProcess.getCancelUrl(controller)))
            {
                AndroidPaymentProcess.setStopped(controller, true);
                webview.stopLoading();
                controller.cancel();
                if(!debug)
                    return;
            }
            if(url.startsWith(AndroidPaymentProcess.getErrorUrl(controller)))
            {
                AndroidPaymentProcess.setStopped(controller, true);
                webview.stopLoading();
                // The query is parsed again into a separate map, and that map is the one reported
                // with the error.
                Map<String, String> errorParams = parseQuery(url);
                String codeText = errorParams.get(STRINGS[3]);
                // The code stays -1 when the parameter is missing, and also when it is not an
                // integer, in which case the bad text is logged.
                int code = -1;
                if(codeText != null)
                {
                    try
                    {
                        code = Integer.parseInt(codeText);
                    }
                    catch(NumberFormatException e)
                    {
                        Log.e(STRINGS[8], STRINGS[10] + codeText);
                    }
                }
                // The payment method type comes from the method identifier read at the top, before
                // any branch was chosen.
                Exception exception = AndroidPaymentProcess.createException(controller, code, PaymentMethodType.getPaymentMethodTypeByIdentifier(methodId));
                AndroidPaymentProcess.reportError(controller, exception, errorParams);
                if(!debug)
                    return;
            }
            // A URL containing this marker stops loading and shows a message instead of reporting
            // a result.
            if(url.contains(STRINGS[12]))
            {
                AndroidPaymentProcess.setStopped(controller, true);
                webview.stopLoading();
                AndroidPaymentProcess.showMessage(controller, STRINGS[6]);
                if(!debug)
                    return;
            }
            // Only payment URLs that matched no terminal branch get here, and they turn the
            // progress indicator on while the page loads.
            controller.updateProgress(true);
        }
    }

    /**
     * A load error ends the attempt: loading stops, progress clears, a fixed URL from the string
     * table replaces the failing page, and the error description becomes the reported exception.
     */
    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl)
    {
        webview.stopLoading();
        controller.updateProgress(false);
        webview.loadUrl(STRINGS[0]);
        Exception exception = AndroidPaymentProcess.buildException(controller, description);
        AndroidPaymentProcess.reportError(controller, exception, new HashMap<String, String>());
    }

    /**
     * The load never proceeds past a certificate error: the handler cancels it, and an
     * SSLException carrying the error's text is reported.
     */
    @Override
    public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error)
    {
        handler.cancel();
        AndroidPaymentProcess.reportError(controller, new SSLException(STRINGS[17] + error.toString()), new HashMap<String, String>());
    }

    /**
     * A URL that cannot be parsed throws IllegalArgumentException, and a URL with no query gives
     * an empty map. Only pieces with at least two parts become entries, and for a repeated key the
     * later value overwrites the earlier one.
     */
    private Map<String, String> parseQuery(String url)
    {
        boolean debug = DisplayContext.debugMode;
        try
        {
            Map<String, String> map = new HashMap<>();
            String query = new URL(url).getQuery();
            if(query != null)
            {
                String[] pairs = query.split("");
                if(pairs != null)
                {
                    for(int i = 0; i < pairs.length; i++)
                    {
                        String[] pair = pairs[i].split("");
                        if(pair.length > 1)
                            map.put(pair[0], pair[1]);
                        if(debug)
                            break;
                    }
                }
            }
            return map;
        }
        catch(MalformedURLException e)
        {
            throw new IllegalArgumentException(STRINGS[1]);
        }
    }

    // Strings are stored XOR-masked with a five-value key
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
        {
            int key;
            // The key cycles with the position modulo 5, so characters 0 and 5 share a key.
            // Because XOR is its own inverse, applying the same key again restores the input.
            switch(i % 5)
            {
            case 0:
                key = 19;
                break;
            case 1:
                key = 70;
                break;
            case 2:
                key = 29;
                break;
            case 3:
                key = 21;
                break;
            default:
                key = 8;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return (new String(ac)).intern();
    }

    /**
     * This object is shared with the rest of the payment process and is the lock that page-start
     * and page-finish handling synchronize on.
     */
    final AndroidPaymentProcess controller;
    /**
     * Decoded once when the class loads, and the callbacks read entries by index.
     */
    private static final String STRINGS[] = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    PaymentWebViewClient(AndroidPaymentProcess controller)
    {
        this.controller = controller;
    }
}
