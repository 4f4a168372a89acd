package ch.datatrans.payment.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentProcessState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import paymentserver.PaymentServerStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentFlowTest.PostingWebView.class)
public class PaymentFlowTest {

    /** Records the form that the library posts into the web view. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    static final IResourceProvider TEXTS = new IResourceProvider() {
        public String getNWIndicatorMessageText(Context context) { return "Loading"; }
        public String getNWErrorDialogTitleText(Context context) { return "No connection"; }
        public String getNWErrorDialogMessageText(Context context) { return "Try again?"; }
        public String getNWErrorButtonRetryText(Context context) { return "Retry"; }
        public String getNWErrorButtonCancelText(Context context) { return "Cancel"; }
    };

    static PaymentServerStub server;

    Activity activity;
    FrameLayout container;
    final List<PaymentProcessState> states = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PaymentServerStub();
        System.setProperty("ch.datatrans.payment.server", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    PaymentProcessAndroid inContainer(Payment payment) {
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, container), payment);
        process.addStateListener(p -> states.add(p.getState()));
        return process;
    }

    @Test
    public void pageCancelUrlCancelsAndRemovesTheView() throws Exception {
        PaymentProcessAndroid process = inContainer(new Payment("1100", "ref-1", "CHF", 1000));
        process.start();
        await(() -> container.getChildCount() == 1);
        SecureWebView view = (SecureWebView) container.getChildAt(0);
        PostingWebView posted = Shadow.extract(view);
        assertEquals(server.getUrl() + "/authorize", posted.postedUrl);
        assertTrue(new String(posted.postedData).contains("ref-1"));
        PaymentWebViewClient client = (PaymentWebViewClient) view.getWebViewClient();
        client.onPageStarted(view, server.getUrl() + "/cancel", null);
        await(() -> container.getChildCount() == 0);
        assertEquals(List.of(PaymentProcessState.STARTED, PaymentProcessState.CANCELED), states);
    }
}
