package ch.datatrans.payment.android;

/**
 * A Runnable implementation for showing the progress indicator if it is not yet shown.
 */
class ShowProgressTask implements Runnable {
  
  ShowProgressTask(ProgressHelper owner) {
    super();
    this.owner = owner;
  }
  
  @Override
  public void run() {
    synchronized (this.owner) {
      if (ProgressHelper.isPendingShow(this.owner) && !ProgressHelper.isShowing(this.owner)) {
        ProgressHelper.getDialog(this.owner).show();
        ProgressHelper.setShowing(this.owner, true);
      }
    }
  }
  
  /** The {@link ProgressHelper} that owns this task. */
  final ProgressHelper owner;
}
