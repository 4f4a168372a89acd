/*
 * Runs three payments through ExampleActivity in a Robolectric test against a local
 * PaymentServerStub. For each one it prints the state lines the listener logged and any exception.
 * The stub's URL goes into the system property that PaymentGateway reads, before any payment
 * starts. finish keeps idling the main looper until the process reaches an end state. print then
 * dumps the log and clears it. For the second payment, which has no method, the runner finds the
 * page's WebView in a shown dialog and feeds it the cancel URL.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcessState;
import ch.datatrans.payment.android.PaymentProcessAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import paymentserver.PaymentServerStub;

/**
 * Runs {@link ExampleActivity} under Robolectric against the payment server stand-in, and prints the states
 * its listener logs for three payments: one by card, one the user cancels on the payment page, one declined.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    /**
     * 1500 is in the currency's smallest unit, so it means 15.00 CHF. All three runs reuse this
     * same payment.
     */
    static final Payment PAYMENT = new Payment("1100007006", "order-42", "CHF", 1500);

    @Test
    public void run() throws Exception {
        // try-with-resources closes the stub after the last payment, and also when one of them
        // throws.
        try (PaymentServerStub server = new PaymentServerStub()) {
            // This must come before pay, because PaymentGateway reads the property when start
            // builds the gateway. Without it the gateway uses its fixed servers.
            System.setProperty("ch.datatrans.payment.server", server.getUrl());
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            print("Card payment", finish(activity.pay(PAYMENT, card("4242424242424242"))));

            // A null method leaves the choice to the payment page, so this process waits for user
            // input instead of ending by itself.
            PaymentProcessAndroid page = activity.pay(PAYMENT, null);
            WebView view = null;
            // The page appears asynchronously. Each round idles the looper and then searches every
            // shown dialog's view tree for a WebView. The loop has no limit.
            while (view == null) {
                idle();
                view = ShadowDialog.getShownDialogs().stream().map(d -> webView(d.getWindow().getDecorView()))
                        .filter(v -> v != null).findFirst().orElse(null);
            }
            // the user taps Cancel: the page loads the cancel URL
            shadowOf(view).getWebViewClient().onPageStarted(view, server.getUrl() + "/cancel", null);
            // finish returns once the cancel URL has driven the process to an end state, and print
            // shows which one.
            print("Payment page", finish(page));

            // The card number differs only in its last digit. The class comment calls this the
            // declined case, and print shows the exception the process kept.
            print("Declined card", finish(activity.pay(PAYMENT, card("4242424242424241"))));
        }
    }

    static PaymentMethodCreditCard card(String number) {
        return new PaymentMethodCreditCard(PaymentMethodType.VISA, number, 12, 2030, "123", "Jane Doe");
    }

    /**
     * Polls until COMPLETED, CANCELED or ERROR, the same three states PaymentProcess treats as
     * ended. There is no timeout, so a process stuck in any other state hangs the test.
     */
    static PaymentProcessAndroid finish(PaymentProcessAndroid process) throws InterruptedException {
        PaymentProcessState state = process.getState();
        while (state != PaymentProcessState.COMPLETED && state != PaymentProcessState.CANCELED && state != PaymentProcessState.ERROR) {
            idle();
            state = process.getState();
        }
        return process;
    }

    /**
     * Prints every "Payment" log line since the last clear, then the process's exception if it has
     * one. Clearing at the end keeps each title's lines limited to its own payment.
     */
    static void print(String title, PaymentProcessAndroid process) {
        System.out.println(title + ":");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Payment")) {
            System.out.println("  " + item.msg);
        }
        if (process.getException() != null) {
            System.out.println("  " + process.getException());
        }
        ShadowLog.clear();
    }

    /**
     * Running the main looper lets posted UI work and listener calls happen. The short sleep gives
     * the worker thread started by PaymentProcess.run time to make progress between rounds.
     */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /**
     * Depth-first search that returns the first WebView found, counting the view itself, or null.
     * A view that is not a ViewGroup stops the loop at once.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
