/*
 * Registers a card for a payment process and records the resulting alias. Without a prepared form,
 * the card is first registered directly and reported through onRegistered. The form is then
 * submitted, and its alias and transaction id are stored before the process is marked registered.
 */
package ch.datatrans.payment;

/**
 * Performs a card registration.
 */
class RegistrationTask implements Runnable
{
    /**
     * The associated payment process.
     */
    final PaymentProcess process;

    /**
     * Initializes the task.
     * @param process The associated payment process.
     */
    RegistrationTask(final PaymentProcess process)
    {
        this.process = process;
    }

    public void run()
    {
        // Every catch clears running again, while on success it stays true.
        PaymentProcess.setRunning(this.process, true);
        try
        {
            if (PaymentProcess.getFormData(this.process) == null)
            {
                final AuthResponse response = PaymentProcess.getGateway(this.process).registerCard(PaymentProcess.getMerchantId(this.process), PaymentProcess.getRequestData(this.process));
                PaymentProcess.setAlias(this.process, response.getAlias());
                this.process.onRegistered(response.getTransactionId(), response.getDetails());
                if (!PaymentProcess.enabled)
                {
                    return;
                }
            }
            final AuthResponse response = PaymentProcess.getGateway(this.process).submitRegistration(PaymentProcess.getFormData(this.process));
            // When both gateway calls happen, this alias overwrites the one from the direct
            // registration.
            PaymentProcess.setAlias(this.process, response.getAlias());
            this.process.setTransactionId(response.getTransactionId());
            PaymentProcess.setRegistered(this.process, true);
        }
        catch (final BusinessException e)
        {
            PaymentProcess.setRunning(this.process, false);
            PaymentProcess.handleError(this.process, e);
        }
        catch (final ConnectionException ce)
        {
            // A connection failure is not passed to handleError; the process is only marked
            // finished.
            PaymentProcess.setRunning(this.process, false);
            PaymentProcess.setFinished(this.process, true);
        }
        catch (final RuntimeException e)
        {
            PaymentProcess.setRunning(this.process, false);
            PaymentProcess.handleError(this.process, e);
        }
    }
}
