package ch.datatrans.payment;

class StartTask implements Runnable {

    final PaymentProcess process;

    StartTask(PaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        boolean flowFlag = AliasPaymentMethod.controlFlowFlag;
        if (process.canStart()) {
            if (PaymentProcess.getAliasRequest(this.process) != null) {
                PaymentProcess.startAliasRequest(this.process);
                if (!flowFlag) {
                    return;
                }
            }

            if (PaymentProcess.getPaymentMethod(this.process) == null) {
                FormBody form = PaymentProcess.getRequestFactory(this.process).createPaymentRequest(PaymentProcess.getPayment(this.process), PaymentProcess.getPaymentOptions(this.process), PaymentProcess.isTestingEnabled(this.process));
                PaymentProcess.setWebFlowActive(this.process, true);
                PaymentProcess.setRequest(this.process, form);
                if (!flowFlag) {
                    return;
                }
            }

            if (PaymentProcess.getPaymentMethod(this.process) instanceof PaymentMethodCreditCard) {
                PaymentProcess.sendCreditCard(this.process, PaymentProcess.getPayment(this.process), (PaymentMethodCreditCard) PaymentProcess.getPaymentMethod(this.process));
                if (!flowFlag) {
                    return;
                }
            }

            if (PaymentProcess.getPaymentMethod(this.process) instanceof AliasPaymentMethodCreditCard) {
                PaymentProcess.setAliasCreditCard(this.process, (AliasPaymentMethodCreditCard) PaymentProcess.getPaymentMethod(this.process));
                PaymentProcess.sendAliasCreditCard(this.process, PaymentProcess.getPayment(this.process),
                        (AliasPaymentMethodCreditCard) PaymentProcess.getAliasPaymentMethod(this.process));
                if (!flowFlag) {
                    return;
                }
            }

            if (PaymentProcess.getPaymentMethod(this.process) instanceof AliasPaymentMethod) {
                PaymentProcess.setAliasPaymentMethod(this.process, (AliasPaymentMethod) PaymentProcess.getPaymentMethod(this.process));
                PaymentProcess.sendAliasPaymentMethod(this.process);
                if (!flowFlag) {
                    return;
                }
            }

            FormBody form = PaymentProcess.getRequestFactory(this.process).createPaymentMethodRequest(PaymentProcess.getPayment(this.process), PaymentProcess.getPaymentOptions(this.process), PaymentProcess.getPaymentMethod(this.process), PaymentProcess.isTestingEnabled(this.process));
            PaymentProcess.setWebFlowActive(this.process, true);
            PaymentProcess.setRequest(this.process, form);
        }
    }

}
