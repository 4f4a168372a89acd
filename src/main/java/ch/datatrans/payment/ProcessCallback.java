/*
 * A single-method callback that a PaymentProcess invokes with itself when it reports an update.
 */
package ch.datatrans.payment;

public interface ProcessCallback {

    void onProcessUpdate(PaymentProcess process);

}
