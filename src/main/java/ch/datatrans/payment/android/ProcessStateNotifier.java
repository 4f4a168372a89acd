package ch.datatrans.payment.android;

import java.util.Iterator;

/**
 * PaymentProcess related ProcessCallback implementation that notifies the
 * corresponding PaymentProcessAndroid instance's state listeners.
 * 
 */
class ProcessStateNotifier implements ch.datatrans.payment.ProcessCallback {

    final PaymentProcessAndroid process;

    /**
     * Constructs a new event dispatcher.
     * 
     * @param process
     *            the process whose event listeners shall be notified.
     */
    ProcessStateNotifier(PaymentProcessAndroid process) {
        this.process = process;
    }

    @Override
    public void onProcessUpdate(ch.datatrans.payment.PaymentProcess update) {
        int flag = DisplayContext.activeFlag;
        Iterator<IPaymentProcessStateListener> iterator = PaymentProcessAndroid.getStateListeners(process)
                .iterator();
        if (flag != 0) {
            iterator.next()
                    .paymentProcessStateChanged(process);
        }
        while (iterator.hasNext()) {
            iterator.next()
                    .paymentProcessStateChanged(process);
        }
    }
}
