/*
 * End-to-end tests of PaymentProcessAndroid under Robolectric. Each test starts a process against
 * a local PaymentServerStub and pumps the main looper until the page, dialog or state it expects
 * appears. It then plays page, dialog or wallet events and checks the states that follow. A shadow
 * WebView records the posted form instead of loading it, and the listener that inContainer adds
 * copies every announced state into the states list. The stub is started once for the class, and
 * its URL goes into a system property before any process is made; the tests check posted URLs
 * against it.
 */
package ch.datatrans.payment.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.BusinessException;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodSwissBilling;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcessState;
import ch.melrivel.payment.sdk.Melrivel;
import ch.melrivel.payment.sdk.MelrivelEnvironment;
import ch.melrivel.payment.sdk.MelrivelTest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import javax.net.ssl.SSLException;

import paymentserver.PaymentServerStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentFlowTest.PostingWebView.class)
public class PaymentFlowTest {

    /** Records the form that the library posts into the web view. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Set by the shadow's postUrl; tests clear postedUrl to detect the next post.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces the real postUrl, so no page is loaded and the test only sees what was posted.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    /**
     * Fixed texts let the dialog assertions compare titles and button labels literally.
     */
    static final IResourceProvider TEXTS = new IResourceProvider() {
        public String getNWIndicatorMessageText(Context context) { return "Loading"; }
        public String getNWErrorDialogTitleText(Context context) { return "No connection"; }
        public String getNWErrorDialogMessageText(Context context) { return "Try again?"; }
        public String getNWErrorButtonRetryText(Context context) { return "Retry"; }
        public String getNWErrorButtonCancelText(Context context) { return "Cancel"; }
    };

    /**
     * Shared by all tests; it is started before the first test and closed after the last.
     */
    static PaymentServerStub server;

    Activity activity;
    FrameLayout container;
    /**
     * A thread-safe list, so states added by the library's callbacks and reads by the test need no
     * extra locking.
     */
    final List<PaymentProcessState> states = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PaymentServerStub();
        // Set before any process is made, so every process in the class talks to this stub.
        System.setProperty("ch.datatrans.payment.server", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        // Each test gets a fresh activity and an empty container, so child counts start at zero.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    /**
     * Polls for up to 500 rounds of about 10 ms, idling the main looper each round so posted UI
     * work runs. The final idle and assertion fail the test if the condition still doesn't hold
     * after roughly five seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Shows the process inside the test's container rather than a dialog, and records every state
     * it announces into states.
     */
    PaymentProcessAndroid inContainer(Payment payment) {
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, container), payment);
        process.addStateListener(p -> states.add(p.getState()));
        return process;
    }

    /**
     * Short aliases keep the expected state lists readable.
     */
    static final PaymentProcessState STARTED = PaymentProcessState.STARTED, BEFORE = PaymentProcessState.BEFORE_COMPLETION,
            IN = PaymentProcessState.IN_COMPLETION, COMPLETED = PaymentProcessState.COMPLETED,
            CANCELED = PaymentProcessState.CANCELED, ERROR = PaymentProcessState.ERROR;

    /**
     * One payment reused by the tests whose outcome doesn't depend on its data.
     */
    static final Payment PAYMENT = new Payment("1100", "ref-1", "CHF", 1000);

    /**
     * Builds a VISA card with a fixed expiry, code and holder; only the number varies, and the
     * tests use it to make the stub approve or decline.
     */
    static PaymentMethodCreditCard card(String number) {
        return new PaymentMethodCreditCard(PaymentMethodType.VISA, number, 12, 2030, "123", "Jane Doe");
    }

    /** Starts the process and waits until the payment page has its form. */
    SecureWebView startPage(PaymentProcessAndroid process) throws InterruptedException {
        process.start();
        // Waiting on the recorded URL as well as the child makes sure the form post has run, not
        // only the view's insertion.
        await(() -> container.getChildCount() == 1 && ((PostingWebView) Shadow.extract(container.getChildAt(0))).postedUrl != null);
        return (SecureWebView) container.getChildAt(0);
    }

    static PaymentWebViewClient pageClient(SecureWebView view) {
        return (PaymentWebViewClient) view.getWebViewClient();
    }

    static String postedForm(SecureWebView view) {
        PostingWebView posted = Shadow.extract(view);
        // The form is decoded as URL-encoded UTF-8, so tests can search it for plain text.
        return URLDecoder.decode(new String(posted.postedData, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    static AlertDialog shownRetryDialog() {
        // ProgressDialog is itself an AlertDialog, so it is excluded; this finds the error dialog
        // and not the loading indicator.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()).findFirst().orElse(null);
    }

    static AlertDialog awaitRetryDialog() throws InterruptedException {
        await(() -> shownRetryDialog() != null);
        return shownRetryDialog();
    }

    @Test
    public void pageCancelUrlCancelsAndRemovesTheView() throws Exception {
        PaymentProcessAndroid process = inContainer(new Payment("1100", "ref-1", "CHF", 1000));
        process.start();
        await(() -> container.getChildCount() == 1);
        SecureWebView view = (SecureWebView) container.getChildAt(0);
        PostingWebView posted = Shadow.extract(view);
        // The page form goes to the stub's /authorize path and carries the payment's reference.
        assertEquals(server.getUrl() + "/authorize", posted.postedUrl);
        assertTrue(new String(posted.postedData).contains("ref-1"));
        PaymentWebViewClient client = (PaymentWebViewClient) view.getWebViewClient();
        // Starting to load the stub's /cancel URL is what the page client treats as a cancel.
        client.onPageStarted(view, server.getUrl() + "/cancel", null);
        await(() -> container.getChildCount() == 0);
        assertEquals(List.of(PaymentProcessState.STARTED, PaymentProcessState.CANCELED), states);
        // a blank page that the view starts after the end is left alone
        client.onPageStarted(view, "about:blank", null);
        // a cancel before the page has come leaves no page behind
        PaymentProcessAndroid early = inContainer(PAYMENT);
        early.start();
        // Spins until the main looper has work queued, then cancels before that work runs, so the
        // page handler finds the process stopped and adds no view.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        early.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELED, early.getState());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void pageErrorUrlInTheDialogEndsInErrorAndDismissesTheDialog() throws Exception {
        // Built on the activity, so the page shows in a LoadingDialog and not in the container.
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, activity), PAYMENT);
        process.start();
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog));
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadingDialog).findFirst().get();
        SecureWebView view = findWebView(dialog);
        assertEquals(server.getUrl() + "/authorize", ((PostingWebView) Shadow.extract(view)).postedUrl);
        // The error code travels in the query string of the /error URL.
        pageClient(view).onPageStarted(view, server.getUrl() + "/error?code=1001", null);
        await(() -> !dialog.isShowing());
        assertEquals(ERROR, process.getState());
        assertTrue(process.getException() instanceof BusinessException);
    }

    static SecureWebView findWebView(Dialog dialog) {
        // The web view is the first child of the dialog's content frame.
        android.view.ViewGroup content = dialog.findViewById(android.R.id.content);
        return (SecureWebView) content.getChildAt(0);
    }

    @Test
    public void indicatorShowsWhileThePageLoadsAndHidesWhenItFinished() throws Exception {
        SecureWebView view = startPage(inContainer(PAYMENT));
        ProgressDialog indicator = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertTrue(indicator.isShowing());
        // The client registered on the view, read through the shadow, gets the event here, because
        // its page-finished call is the one that must hide the indicator.
        WebViewClient wrapper = shadowOf(view).getWebViewClient();
        wrapper.onPageFinished(view, server.getUrl() + "/authorize");
        // Idling for 400 ms gives a delayed hide time to run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(indicator.isShowing());
    }

    @Test
    public void pageLoadTimeoutShowsTheRetryDialogAndRetryPostsTheFormAgain() throws Exception {
        PaymentProcessAndroid process = inContainer(PAYMENT);
        SecureWebView view = startPage(process);
        PostingWebView posted = Shadow.extract(view);
        // Clearing the recorded URL lets the wait below detect the post that Retry triggers.
        posted.postedUrl = null;
        // A 50 ms timeout, plus a load that the shadow never finishes, makes the view time out and
        // offer the retry dialog.
        view.setTimeout(50);
        view.loadUrl(server.getUrl() + "/authorize");
        AlertDialog dialog = awaitRetryDialog();
        assertEquals("No connection", shadowOf(dialog).getTitle());
        assertEquals("Try again?", shadowOf(dialog).getMessage());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> posted.postedUrl != null);
        // Retry posts the form again without a new state, so the process stays STARTED.
        assertEquals(STARTED, process.getState());

        // A host lookup failure offers the same dialog; this time Back dismisses it and cancels
        // the process.
        pageClient(view).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", server.getUrl());
        awaitRetryDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(() -> container.getChildCount() == 0);
        // The list holds nothing from the retry and a single CANCELED from Back.
        assertEquals(List.of(STARTED, CANCELED), states);
    }

    @Test
    public void sslErrorEndsInErrorWithAnSslException() throws Exception {
        PaymentProcessAndroid process = inContainer(PAYMENT);
        SecureWebView view = startPage(process);
        // An untrusted-certificate error with no certificate attached is enough to end the
        // process.
        pageClient(view).onReceivedSslError(view, Shadow.newInstanceOf(SslErrorHandler.class), new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, server.getUrl()));
        await(() -> process.getState() == ERROR);
        assertTrue(process.getException() instanceof SSLException);
    }

    @Test
    public void listenersAreToldUntilRemovedAndMayNotBeNull() throws Exception {
        PaymentProcessAndroid process = inContainer(PAYMENT);
        List<PaymentProcessState> removedSaw = new CopyOnWriteArrayList<>();
        IPaymentProcessStateListener removed = p -> removedSaw.add(p.getState());
        process.addStateListener(removed);
        assertThrows(IllegalArgumentException.class, () -> process.addStateListener(null));
        startPage(process);
        process.removeStateListener(removed);
        // The second cancel adds no state, as the states assertion shows.
        process.cancel();
        process.cancel();
        // The removed listener saw only STARTED, the one state before it was removed.
        assertEquals(List.of(STARTED), removedSaw);
        assertEquals(List.of(STARTED, CANCELED), states);
        // A process that has ended can't be started again.
        assertThrows(IllegalStateException.class, process::start);
    }

    @Test
    public void manualCompletionWaitsBeforeCompletionUntilComplete() throws Exception {
        PaymentProcessAndroid process = inContainer(PAYMENT);
        // Manual completion is turned on before start, so an authorized transaction pauses in
        // BEFORE_COMPLETION.
        process.setManualCompletionEnabled(true);
        SecureWebView view = startPage(process);
        // complete is refused while the process is still STARTED.
        assertThrows(IllegalStateException.class, process::complete);
        // Feeds an authorized transaction, with its alias and masked number, straight to the page
        // client's controller, as the page would.
        AndroidPaymentProcess.reportTransaction(pageClient(view).controller, "tx-1", "VISA", "alias-1", "4111xxxxxxxx1111", 2030, 12, "Jane Doe", Map.of());
        assertEquals(BEFORE, process.getState());
        process.complete();
        assertEquals(List.of(STARTED, BEFORE, IN, COMPLETED), states);
        assertEquals("alias-1", process.getAliasPaymentMethod().getAlias());
        assertTrue(process.getAliasPaymentMethod() instanceof AliasPaymentMethodCreditCard);
        // A second complete after COMPLETED is refused too.
        assertThrows(IllegalStateException.class, process::complete);
        await(() -> container.getChildCount() == 0);
    }

    @Test
    public void swissBillingDataReachesThePageForm() throws Exception {
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, container), PAYMENT, new PaymentMethodSwissBilling("Jane Doe, Bahnhofstrasse 1, Zurich"));
        // The billing text given to PaymentMethodSwissBilling must appear verbatim in the decoded
        // page form.
        assertTrue(postedForm(startPage(process)).contains("Jane Doe, Bahnhofstrasse 1, Zurich"));
    }

    @Test
    public void creditCardPaymentIsRegisteredAndCompleted() throws Exception {
        // With the card given up front, the process goes from STARTED straight to IN_COMPLETION,
        // without BEFORE_COMPLETION.
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, container), PAYMENT, card("4111111111111111"));
        process.addStateListener(p -> states.add(p.getState()));
        process.start();
        await(() -> process.getState() == COMPLETED);
        assertEquals(List.of(STARTED, IN, COMPLETED), states);
        AliasPaymentMethodCreditCard registered = (AliasPaymentMethodCreditCard) process.getAliasPaymentMethod();
        assertEquals(16, registered.getAlias().length());
        // Only the first four and last four digits stay visible in the masked number.
        assertEquals("4111xxxxxxxx1111", registered.getMaskedNumber());
    }

    @Test
    public void aliasPaymentsAreCompleted() throws Exception {
        // A bare alias and an alias with card details must each complete without an exception.
        for (PaymentMethod alias : List.of(new AliasPaymentMethod(PaymentMethodType.VISA, "a1b2c3"),
                new AliasPaymentMethodCreditCard(PaymentMethodType.VISA, "a1b2c3", "4111xxxxxxxx1111", 12, 2030, "Jane Doe"))) {
            PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, container), PAYMENT, alias);
            process.start();
            await(() -> process.getState() == COMPLETED);
            assertNull(process.getException());
        }
    }

    @Test
    public void certificatePinningRefusesTheServerWhoseKeyCannotBeHashed() throws Exception {
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, container), PAYMENT, card("4111111111111111"));
        // With pinning on, the connection to the stub is refused, and the process ends in ERROR
        // with that failure kept as its exception.
        process.getPaymentOptions().setCertificatePinning(true);
        process.start();
        await(() -> process.getState() == ERROR);
        assertTrue(process.getException() instanceof RuntimeException);
    }

    @Test
    public void aliasRegistrationReturnsTheServersAliasWithoutAnnouncingCompletion() throws Exception {
        // The expected list skips IN_COMPLETION: a registration goes from STARTED to COMPLETED
        // without announcing completion.
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, activity), new AliasRequest("1100", "CHF", card("5555555555554444")));
        process.addStateListener(p -> states.add(p.getState()));
        process.start();
        await(() -> process.getState() == COMPLETED);
        assertEquals(List.of(STARTED, COMPLETED), states);
        assertEquals(16, process.getAliasPaymentMethod().getAlias().length());
    }

    @Test
    public void declinedRegistrationEndsInErrorWithABusinessException() throws Exception {
        // The stub declines this card number, so the process fails and keeps no alias.
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, activity), new AliasRequest("1100", "CHF", card("4111111111111112")));
        process.start();
        await(() -> process.getState() == ERROR);
        assertTrue(process.getException() instanceof BusinessException);
        assertNull(process.getAliasPaymentMethod());
    }

    @Test
    public void registrationWithTheServerStoppedOffersRetryAndCancelEndsIt() throws Exception {
        // A stub that is closed at once gives a URL where nothing answers.
        PaymentServerStub stopped = new PaymentServerStub();
        stopped.close();
        // The property is pointed back at the running stub in finally, so later tests still reach
        // it.
        System.setProperty("ch.datatrans.payment.server", stopped.getUrl());
        try {
            PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, activity), new AliasRequest("1100", "CHF", card("5555555555554444")));
            process.start();
            // Cancel on the network error dialog ends the process as CANCELED, not ERROR.
            awaitRetryDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            await(() -> process.getState() == CANCELED);
        } finally {
            System.setProperty("ch.datatrans.payment.server", server.getUrl());
        }
    }

    @Test
    public void melrivelPaymentStartsTheWalletWithTheServersTokenAndEndsWithItsResult() throws Exception {
        MelrivelTest.installWallet(activity, new Intent(""));
        // Runs once with the wallet's OK result and once with its canceled result, expecting
        // COMPLETED and ERROR.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, container), PAYMENT, new PaymentMethod(PaymentMethodType.MELRIVEL));
            process.start();
            await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            // The token handed to the wallet comes from the server and has ten characters.
            assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("").length());
            ((Melrivel) activity.getFragmentManager().findFragmentByTag("")).onActivityResult(MelrivelTest.REQUEST_CODE, result, null);
            assertEquals(result == Activity.RESULT_OK ? COMPLETED : ERROR, process.getState());
        }
        // the wallet's success after a cancel leaves the process as it is and the fragment is removed
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, container), PAYMENT, new PaymentMethod(PaymentMethodType.MELRIVEL));
        process.start();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Cancels while the wallet is open; the OK result that comes later must not change the
        // state, and the SDK's fragment must be removed.
        process.cancel();
        ((Melrivel) activity.getFragmentManager().findFragmentByTag("")).onActivityResult(MelrivelTest.REQUEST_CODE, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELED, process.getState());
        assertNull(activity.getFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void melrivelRegistrationStartsTheWalletAndKeepsTheServersAlias() throws Exception {
        // This time the wallet is installed for the PROD environment's value, parsed as an intent
        // URI.
        MelrivelTest.installWallet(activity, Intent.parseUri(MelrivelEnvironment.PROD.getValue(), Intent.URI_INTENT_SCHEME));
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(TEXTS, activity), new AliasRequest("1100", "CHF", new PaymentMethod(PaymentMethodType.MELRIVEL)));
        process.start();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ((Melrivel) activity.getFragmentManager().findFragmentByTag("")).onActivityResult(MelrivelTest.REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(COMPLETED, process.getState());
        // The alias kept after registration has the wallet's payment method type.
        assertEquals(PaymentMethodType.MELRIVEL, process.getAliasPaymentMethod().getType());
    }
}
