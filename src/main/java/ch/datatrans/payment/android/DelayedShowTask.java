package ch.datatrans.payment.android;

/**
 * A task to show the delayed progress dialog's ProgressDialog. The actual
 * showing is only done, if a show is requested.
 * 
 */
class DelayedShowTask implements Runnable {

    final DelayedProgressDialog owner;

    /**
     * Constructs a new task to show a DelayedProgressDialog's underlying
     * ProgressDialog.
     * 
     * @param owner
     *            the DelayedProgressDialog whose ProgressDialog to show.
     */
    DelayedShowTask(DelayedProgressDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (DelayedProgressDialog.isShowPending(owner)
                    && !DelayedProgressDialog.isShowing(owner)) {
                DelayedProgressDialog.getDialog(owner).show();
                DelayedProgressDialog.setShowing(owner, true);
            }
        }
    }

}
