/*
 * Lets an Android activity take payments. pay wraps a Payment in a PaymentProcessAndroid, built on
 * a DisplayContext made from this activity, logs every state change under the tag "Payment" and
 * starts it. The five getters return fixed English texts, since the activity is also the
 * IResourceProvider.
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.android.DisplayContext;
import ch.datatrans.payment.android.IResourceProvider;
import ch.datatrans.payment.android.PaymentProcessAndroid;

/** An app's activity that pays: the payment page shows in a dialog over it. */
public class ExampleActivity extends Activity implements IResourceProvider {

    /**
     * Starts a payment.
     * @param method the payment method, or null to let the user choose on the payment page
     */
    public PaymentProcessAndroid pay(Payment payment, PaymentMethod method) {
        // The activity fills both DisplayContext arguments because it is both an Activity and the
        // IResourceProvider.
        PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(this, this), payment, method);
        // Each line is the text of getState at the moment the listener fires. ExampleRunner reads
        // these lines back by this tag.
        process.addStateListener(p -> Log.i("Payment", String.valueOf(p.getState())));
        process.start();
        return process;
    }

    /**
     * Like the four getters below, this ignores the context passed in, so the text never follows
     * the device language.
     */
    public String getNWIndicatorMessageText(Context context) {
        return "Please wait";
    }

    public String getNWErrorDialogTitleText(Context context) {
        return "Network error";
    }

    public String getNWErrorDialogMessageText(Context context) {
        return "The payment server cannot be reached.";
    }

    public String getNWErrorButtonRetryText(Context context) {
        return "Retry";
    }

    public String getNWErrorButtonCancelText(Context context) {
        return "Cancel";
    }
}
