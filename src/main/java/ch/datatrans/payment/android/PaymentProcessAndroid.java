/*
 * The public Android entry point for a payment or an alias registration. Each constructor creates
 * an AndroidPaymentProcess and installs a ProcessStateNotifier on it as its callback, and the
 * other public methods forward to that processor. State listeners are registered here, and
 * getStateListeners gives package code, such as the notifier, access to them.
 */
package ch.datatrans.payment.android;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentOptions;
import ch.datatrans.payment.PaymentProcessState;
import ch.datatrans.payment.ProcessCallback;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PaymentProcessAndroid {

    /**
     * CopyOnWriteArrayList copies its array on every add or remove. Iteration therefore works on a
     * snapshot and never throws ConcurrentModificationException, even when listeners change while
     * a notification is running.
     */
    private CopyOnWriteArrayList<IPaymentProcessStateListener> stateListeners =
            new CopyOnWriteArrayList<IPaymentProcessStateListener>();
    private AndroidPaymentProcess processor;
    /**
     * The notifier is created with this in the field initializer, so it already exists when each
     * constructor body passes it to setCallback.
     */
    private ProcessCallback callback = new ProcessStateNotifier(this);

    static boolean debug;
    static boolean controlFlag;

    public
    PaymentProcessAndroid(DisplayContext displayContext, Payment payment)
            throws IllegalArgumentException {

        // Casting null to Collection<PaymentMethod> selects the collection overload; without the
        // cast, the call would be ambiguous with the overload that takes a single PaymentMethod.
        this.processor = new AndroidPaymentProcess(displayContext, payment, (Collection<PaymentMethod>) null);
        this.processor.setCallback(this.callback);
    }

    public
    PaymentProcessAndroid(DisplayContext displayContext, AliasRequest request)
            throws IllegalArgumentException {

        this.processor = new AndroidPaymentProcess(displayContext, request);
        this.processor.setCallback(this.callback);
    }

    public
    PaymentProcessAndroid(DisplayContext displayContext, Payment payment, PaymentMethod method)
            throws IllegalArgumentException {

        this.processor = new AndroidPaymentProcess(displayContext, payment, method);
        this.processor.setCallback(this.callback);
    }


    public
    void addStateListener(IPaymentProcessStateListener listener)
            throws IllegalArgumentException {

        // Null is rejected up front. Duplicates are allowed, so a listener added twice appears in
        // the list twice.
        if (listener == null)
            throw new IllegalArgumentException(strings);

        this.stateListeners.add(listener);
    }

    public
    void cancel()
            throws IllegalStateException {

        // While the process is in completion, any progress display is hidden first. The
        // processor's cancel then runs only if DisplayContext.activeFlag is not 0; otherwise the
        // method returns here.
        if (this.processor.getState() == PaymentProcessState.IN_COMPLETION) {
            this.processor.hideProgressIfFinishing();
            if (DisplayContext.activeFlag == 0)
                return;
        }
        this.processor.cancel();
    }

    public
    void complete()
            throws IllegalStateException {

        this.processor.complete();
    }

    public
    void removeStateListener(IPaymentProcessStateListener listener) {

        // remove drops only the first matching entry; a listener that was never added is simply
        // ignored.
        this.stateListeners.remove(listener);
    }

    public
    void start()
            throws IllegalStateException {

        this.processor.start();
    }


    public
    AliasPaymentMethod getAliasPaymentMethod()
            throws IllegalStateException {

        return this.processor.getAliasPaymentMethod();
    }

    public
    Exception getException()
            throws IllegalStateException {

        return this.processor.getException();
    }

    public
    PaymentOptions getPaymentOptions() {

        return this.processor.getPaymentOptions();
    }


    public
    void setManualCompletionEnabled(boolean manualCompletionEnabled)
            throws IllegalStateException {

        this.processor.setManualCompletionEnabled(manualCompletionEnabled);
    }

    public
    PaymentProcessState getState() {

        return this.processor.getState();
    }

    public
    void setTestingEnabled(boolean testingEnabled) {

        this.processor.setTestingEnabled(testingEnabled);
    }

    /**
     * The message for the IllegalArgumentException thrown on a null listener, decoded once when
     * the class loads.
     */
    private static final String strings = decode("");

    // strings are stored XOR-encoded with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // XORing a char twice with the same key restores it. For index 6, 6 % 5 = 1 selects key
        // 44.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * A static accessor that gives package classes the live listener list itself, not a copy.
     */
    static CopyOnWriteArrayList<IPaymentProcessStateListener> getStateListeners(PaymentProcessAndroid process) {
        return process.stateListeners;
    }
}
