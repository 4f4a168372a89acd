package ch.datatrans.payment.android;

class PostUrlTask implements Runnable {

    final PaymentWebFlow host;

    private final String baseUrl;

    private final int statusCode;

    private final String url;

    private final byte[] postData;

    PostUrlTask(PaymentWebFlow host, String baseUrl, int statusCode,
            String url, byte[] postData) {
        this.host = host;
        this.baseUrl = baseUrl;
        this.statusCode = statusCode;
        this.url = url;
        this.postData = postData;
    }

    @Override
    public void run() {
        if (PaymentWebFlow.getWebView(host) == null) {
            PaymentWebFlow.setWebView(host, PaymentWebFlow.newWebView(host));
            PaymentWebFlow.getDisplayContext(host).show(PaymentWebFlow.getWebView(host));
        }

        PaymentWebFlow.getWebView(host).loadPage(baseUrl, statusCode);
        PaymentWebFlow.getWebView(host).postUrl(url, postData);
    }
}
