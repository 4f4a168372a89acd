/*
 * Moves a payment process toward completion: after checkState, a pending completion is announced
 * by switching the state to BEFORE_COMPLETION and firing a change event before complete is called.
 */
package ch.datatrans.payment;

/**
 * Pre-completion task.
 */
class BeforeCompletionTask implements Runnable
{
    /**
     * The associated payment process.
     */
    final PaymentProcess process;

    /**
     * Inits the task.
     * @param process The associated payment process.
     */
    BeforeCompletionTask(final PaymentProcess process)
    {
        this.process = process;
    }

    public void run()
    {
        this.process.checkState();
        if (PaymentProcess.isCompletionPending(this.process))
        {
            PaymentProcess.setState(this.process, PaymentProcessState.BEFORE_COMPLETION);
            PaymentProcess.fireStateChanged(this.process);
            // The static flag is read here directly, not cached at the start of run.
            if (!PaymentProcess.enabled)
            {
                return;
            }
        }
        PaymentProcess.complete(this.process);
    }
}
