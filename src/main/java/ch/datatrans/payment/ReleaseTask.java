package ch.datatrans.payment;

/**
 * Marks the payment process as no longer running and finished.
 */
class ReleaseTask implements Runnable
{
    /**
     * The associated payment process.
     */
    final PaymentProcess process;

    /**
     * Initializes the task.
     * @param process The associated payment process.
     */
    ReleaseTask(final PaymentProcess process)
    {
        this.process = process;
    }

    public void run()
    {
        PaymentProcess.setRunning(this.process, false);
        PaymentProcess.setFinished(this.process, true);
    }
}
