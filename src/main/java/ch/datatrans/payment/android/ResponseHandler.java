/*
 * A Runnable that keeps the script, width, URL and form bytes it was built with and applies them
 * to the process's web view when it runs.
 */
package ch.datatrans.payment.android;

/**
 * Shows the web view of an {@link AndroidPaymentProcess}, creating it once, and posts the form into it,
 * unless the process has stopped.
 */
class ResponseHandler implements Runnable
{
    final AndroidPaymentProcess host;

    private final String script;

    private final int width;

    private final String url;

    private final byte[] postData;

    ResponseHandler(AndroidPaymentProcess host, String script, int width, String url, byte[] postData)
    {
        this.host = host;
        this.script = script;
        this.width = width;
        this.url = url;
        this.postData = postData;
    }

    @Override
    public void run()
    {
        // A stopped process gets no view and no post, so a run that arrives after a cancel leaves
        // nothing on screen.
        if (AndroidPaymentProcess.isStopped(host))
        {
            return;
        }
        // The view is created and shown only on the first run; later runs reuse it and only post
        // again.
        if (AndroidPaymentProcess.getWebView(host) == null)
        {
            AndroidPaymentProcess.setWebView(host, AndroidPaymentProcess.newWebView(host));
            AndroidPaymentProcess.getDisplayContext(host).showInDialog(AndroidPaymentProcess.getWebView(host));
        }
        AndroidPaymentProcess.getWebView(host).setScript(script, width);
        AndroidPaymentProcess.getWebView(host).postUrl(url, postData);
    }
}
