/*
 * Posts data to a URL in the host flow's web view. On first use it creates that view and shows it
 * through the display context. It then applies the script and width before the post is sent.
 */
package ch.datatrans.payment.android;

class PostUrlTask implements Runnable {

    final PaymentWebFlow host;

    private final String script;

    private final int width;

    private final String url;

    private final byte[] postData;

    PostUrlTask(PaymentWebFlow host, String script, int width,
            String url, byte[] postData) {
        this.host = host;
        this.script = script;
        this.width = width;
        this.url = url;
        this.postData = postData;
    }

    @Override
    public void run() {
        // A view is created only when none is set, so later tasks reuse the same web view.
        if (PaymentWebFlow.getWebView(host) == null) {
            PaymentWebFlow.setWebView(host, PaymentWebFlow.newWebView(host));
            PaymentWebFlow.getDisplayContext(host).show(PaymentWebFlow.getWebView(host));
        }

        PaymentWebFlow.getWebView(host).setScript(script, width);
        PaymentWebFlow.getWebView(host).postUrl(url, postData);
    }
}
