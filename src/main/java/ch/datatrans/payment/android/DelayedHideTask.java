package ch.datatrans.payment.android;

/**
 * A task to hide the delayed progress dialog's progress dialog in a delayed
 * manner. The actual hiding is only done, if a show is not pending.
 * 
 */
class DelayedHideTask implements Runnable {

    final DelayedProgressDialog owner;

    /**
     * Constructs a new task to hide a DelayedProgressDialog's underlying
     * ProgressDialog.
     * 
     * @param owner
     *            the DelayedProgressDialog whose ProgressDialog to hide.
     */
    DelayedHideTask(DelayedProgressDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (DelayedProgressDialog.isShowing(owner)
                    && !DelayedProgressDialog.isShowPending(owner)) {
                DelayedProgressDialog.getDialog(owner).hide();
                DelayedProgressDialog.setShowing(owner,
                        false);
            }
        }
    }
}
