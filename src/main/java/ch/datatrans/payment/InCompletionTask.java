/*
 * A Runnable that moves a PaymentProcess into IN_COMPLETION, calls fireStateChanged only when the
 * state actually changes, and then always calls finishCompletion.
 */
package ch.datatrans.payment;

class InCompletionTask implements Runnable {

    final PaymentProcess process;

    InCompletionTask(PaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        // Skipping the update when the state is already IN_COMPLETION prevents a second, identical
        // state change from being fired.
        if (PaymentProcess.getState(this.process) != PaymentProcessState.IN_COMPLETION) {
            PaymentProcess.setState(this.process, PaymentProcessState.IN_COMPLETION);
            PaymentProcess.fireStateChanged(this.process);
        }
        PaymentProcess.finishCompletion(this.process);
    }

}
