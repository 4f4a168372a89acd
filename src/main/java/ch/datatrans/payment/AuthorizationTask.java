/*
 * Drives one authorization step of a payment process by choosing, from the process state, which
 * gateway form to prepare next. An inactive process is left untouched. An already prepared form is
 * redirected or submitted first. After that, the payment method decides whether a card or alias is
 * registered, an alias is handled or a redirect is done. All state lives in the shared
 * PaymentProcess and is read and written through its static accessors, so the task keeps nothing
 * besides the process reference. Most branches end the run early when the static flag is false.
 */
package ch.datatrans.payment;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs the actual authorization process.
 */
class AuthorizationTask implements Runnable
{
    /**
     * The associated payment process.
     */
    final PaymentProcess process;

    /**
     * Initializes the task.
     * @param process the associated payment process
     */
    AuthorizationTask(final PaymentProcess process)
    {
        this.process = process;
    }

    public void run()
    {
        // The static flag is read once into a local, so every early-return check in this run sees
        // the same value even if the flag changes meanwhile.
        final boolean enabled = PaymentProcess.enabled;
        if (!(this.process.isActive()))
        {
            return;
        }
        // a form has already been prepared
        if (PaymentProcess.getFormData(this.process) != null)
        {
            // The redirect and the submit are separate checks, so with the flag true both run in
            // one pass when a redirect is required and the form has a body.
            if (PaymentProcess.isRedirectRequired(this.process))
            {
                PaymentProcess.redirect(this.process);
                if (!enabled)
                {
                    return;
                }
            }
            if (PaymentProcess.getFormData(this.process).getBody() != null)
            {
                PaymentProcess.submitForm(this.process);
                if (!enabled)
                {
                    return;
                }
            }
            // After the old form is handled, a fresh one is built with the process currency as
            // third argument, and the process is marked processing before the new form replaces
            // the old one.
            final FormData formData = PaymentProcess.getGateway(this.process).createForm(PaymentProcess.getMerchantId(this.process), PaymentProcess.getRequestData(this.process), PaymentProcess.getCurrency(this.process), PaymentProcess.getReferenceId(this.process));
            PaymentProcess.setProcessing(this.process, true);
            PaymentProcess.setFormData(this.process, formData);
            if (!enabled)
            {
                return;
            }
        }
        // no payment method has been set
        if (PaymentProcess.getPaymentMethod(this.process) == null)
        {
            // Without a payment method the currency-based form is built, as for a prepared form;
            // with the flag true the later checks still run.
            final FormData formData = PaymentProcess.getGateway(this.process).createForm(PaymentProcess.getMerchantId(this.process), PaymentProcess.getRequestData(this.process), PaymentProcess.getCurrency(this.process), PaymentProcess.getReferenceId(this.process));
            PaymentProcess.setProcessing(this.process, true);
            PaymentProcess.setFormData(this.process, formData);
            if (!enabled)
            {
                return;
            }
        }
        // The card and alias checks use instanceof rather than exclusive else branches, so a
        // method matching several of these types goes through each matching step in this order.
        if (PaymentProcess.getPaymentMethod(this.process) instanceof PaymentMethodCreditCard)
        {
            PaymentProcess.registerCreditCard(this.process, PaymentProcess.getMerchantId(this.process), (PaymentMethodCreditCard)PaymentProcess.getPaymentMethod(this.process));
            if (!enabled)
            {
                return;
            }
        }
        if (PaymentProcess.getPaymentMethod(this.process) instanceof AliasPaymentMethodCreditCard)
        {
            PaymentProcess.setAliasCard(this.process, (AliasPaymentMethodCreditCard)PaymentProcess.getPaymentMethod(this.process));
            PaymentProcess.registerAliasCard(this.process, PaymentProcess.getMerchantId(this.process), PaymentProcess.getAliasCard(this.process));
            if (!enabled)
            {
                return;
            }
        }
        if (PaymentProcess.getPaymentMethod(this.process) instanceof AliasPaymentMethod)
        {
            PaymentProcess.setAliasPaymentMethod(this.process, (AliasPaymentMethod)PaymentProcess.getPaymentMethod(this.process));
            PaymentProcess.handleAlias(this.process);
            if (!enabled)
            {
                return;
            }
        }
        // This method is recognised by its type value rather than its class, and it triggers a
        // redirect.
        if (PaymentProcess.getPaymentMethod(this.process).getType() == PaymentMethodType.MELRIVEL)
        {
            PaymentProcess.redirect(this.process);
            if (!enabled)
            {
                return;
            }
        }
        if (PaymentProcess.getPaymentMethod(this.process) instanceof PaymentMethodSwissBilling)
        {
            // Only for Swiss billing is the billing data copied into the request data, before the
            // final form is built from that request data.
            PaymentProcess.getRequestData(this.process).setBillingData(((PaymentMethodSwissBilling)PaymentProcess.getPaymentMethod(this.process)).getBillingData());
        }
        // The final form is built from a one-element list holding the current payment method, for
        // example a credit card method gives a list of size one; the process is then marked
        // processing and given this form.
        final List<PaymentMethod> paymentMethods = new ArrayList<>();
        paymentMethods.add(PaymentProcess.getPaymentMethod(this.process));
        final FormData formData = PaymentProcess.getGateway(this.process).createForm(PaymentProcess.getMerchantId(this.process), PaymentProcess.getRequestData(this.process), paymentMethods, PaymentProcess.getReferenceId(this.process));
        PaymentProcess.setProcessing(this.process, true);
        PaymentProcess.setFormData(this.process, formData);
    }
}
