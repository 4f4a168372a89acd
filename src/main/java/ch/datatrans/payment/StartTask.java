/*
 * A Runnable that starts a PaymentProcess, but only if the process is still active. It chooses
 * what to do from the kind of payment method the process holds. With no method, it builds a form
 * from the merchant, the request data, the currency and the reference. Credit cards and alias
 * cards are registered, and an alias method is passed to handleAlias. The last step builds a form
 * for the single held method. Both form-building steps set processing to true before storing the
 * form data.
 */
package ch.datatrans.payment;

class StartTask implements Runnable {

    final PaymentProcess process;

    StartTask(PaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        boolean flowFlag = AliasPaymentMethod.controlFlowFlag;
        // An inactive process makes run() do nothing at all.
        if (process.isActive()) {
            // With no method, the form is built from the currency instead of from a list of
            // methods.
            if (PaymentProcess.getPaymentMethod(this.process) == null) {
                FormData form = PaymentProcess.getGateway(this.process).createForm(PaymentProcess.getMerchantId(this.process), PaymentProcess.getRequestData(this.process), PaymentProcess.getCurrency(this.process), PaymentProcess.getReferenceId(this.process));
                // processing is set to true before the new form data is stored on the process.
                PaymentProcess.setProcessing(this.process, true);
                PaymentProcess.setFormData(this.process, form);
                if (!flowFlag) {
                    return;
                }
            }

            if (PaymentProcess.getPaymentMethod(this.process) instanceof PaymentMethodCreditCard) {
                PaymentProcess.registerCreditCard(this.process, PaymentProcess.getMerchantId(this.process), (PaymentMethodCreditCard) PaymentProcess.getPaymentMethod(this.process));
                if (!flowFlag) {
                    return;
                }
            }

            if (PaymentProcess.getPaymentMethod(this.process) instanceof AliasPaymentMethodCreditCard) {
                // The card is stored on the process first, and registerAliasCard then receives the
                // value read back through getAliasCard.
                PaymentProcess.setAliasCard(this.process, (AliasPaymentMethodCreditCard) PaymentProcess.getPaymentMethod(this.process));
                PaymentProcess.registerAliasCard(this.process, PaymentProcess.getMerchantId(this.process),
                        PaymentProcess.getAliasCard(this.process));
                if (!flowFlag) {
                    return;
                }
            }

            if (PaymentProcess.getPaymentMethod(this.process) instanceof AliasPaymentMethod) {
                // The method is stored on the process before handleAlias runs, and handleAlias
                // receives only the process.
                PaymentProcess.setAliasPaymentMethod(this.process, (AliasPaymentMethod) PaymentProcess.getPaymentMethod(this.process));
                PaymentProcess.handleAlias(this.process);
                if (!flowFlag) {
                    return;
                }
            }

            // singletonList wraps the one held method in an immutable one-element list, which is
            // what the method-list overload of createForm takes.
            FormData form = PaymentProcess.getGateway(this.process).createForm(PaymentProcess.getMerchantId(this.process), PaymentProcess.getRequestData(this.process), java.util.Collections.singletonList(PaymentProcess.getPaymentMethod(this.process)), PaymentProcess.getReferenceId(this.process));
            PaymentProcess.setProcessing(this.process, true);
            PaymentProcess.setFormData(this.process, form);
        }
    }

}
