package ch.datatrans.payment;

class BeforeCompletionTask implements Runnable {

    final PaymentProcess process;

    BeforeCompletionTask(PaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        this.process.finishRequest();
        if (PaymentProcess.isManualCompletionEnabled(this.process)) {
            PaymentProcess.setState(this.process, PaymentProcessState.BEFORE_COMPLETION);
            PaymentProcess.notifyStateChanged(this.process);
            if (!AliasPaymentMethod.controlFlowFlag) {
                return;
            }
        }
        PaymentProcess.startCompletion(this.process);
    }

}
