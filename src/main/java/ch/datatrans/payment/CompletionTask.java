package ch.datatrans.payment;

/**
 * Performs a completion request.
 */
class CompletionTask implements Runnable
{
    /**
     * The associated payment process.
     */
    final PaymentProcess process;

    /**
     * Inits the task.
     * @param process The associated payment process.
     */
    CompletionTask(final PaymentProcess process)
    {
        this.process = process;
    }

    public void run()
    {
        if (!(PaymentProcess.getRequestData(this.process).isSilent()))
        {
            if (PaymentProcess.getState(this.process) != PaymentProcessState.IN_COMPLETION)
            {
                PaymentProcess.setState(this.process, PaymentProcessState.IN_COMPLETION);
                PaymentProcess.fireStateChanged(this.process);
            }
        }
        PaymentProcess.finishCompletion(this.process);
    }
}
