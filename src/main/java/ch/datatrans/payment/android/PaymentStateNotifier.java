package ch.datatrans.payment.android;

import ch.datatrans.payment.PaymentProcess;
import ch.datatrans.payment.ProcessCallback;

import java.util.Iterator;

/**
 * This class forwards notifications on the payment state to interested listeners.
 */
class PaymentStateNotifier implements ProcessCallback {
  
  PaymentStateNotifier(PaymentProcessAndroid owner) {
    super();
    this.owner = owner;
  }
  
  @Override
  public void onProcessUpdate(PaymentProcess paymentState) {
    Iterator<IPaymentProcessStateListener> iterator = PaymentProcessAndroid.getStateListeners(this.owner).iterator();
    // With the flag set, the first listener is notified without checking that there is one.
    if (PaymentProcessAndroid.debug)
      iterator.next().paymentProcessStateChanged(this.owner);
    while (iterator.hasNext()) {
      iterator.next().paymentProcessStateChanged(this.owner);
    }
  }
  
  /** The {@link PaymentProcessAndroid} that owns this notifier. */
  final PaymentProcessAndroid owner;
  
}
