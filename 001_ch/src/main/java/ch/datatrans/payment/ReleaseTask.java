package ch.datatrans.payment;

class ReleaseTask implements Runnable {

    final PaymentProcess process;

    ReleaseTask(PaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        PaymentProcess.setBusy(this.process, false);
        PaymentProcess.setReleased(this.process, true);
    }

}
