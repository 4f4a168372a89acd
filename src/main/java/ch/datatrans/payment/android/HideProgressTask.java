package ch.datatrans.payment.android;

/**
 * A Runnable implementation for hiding the progress indicator if it is still shown.
 */
class HideProgressTask implements Runnable {
  
  HideProgressTask(ProgressHelper owner) {
    super();
    this.owner = owner;
  }
  
  @Override
  public void run() {
    synchronized (this.owner) {
      if (ProgressHelper.isShowing(this.owner) && !ProgressHelper.isPendingShow(this.owner)) {
        ProgressHelper.getDialog(this.owner).hide();
        ProgressHelper.setShowing(this.owner, false);
      }
    }
  }
  
  /** The {@link ProgressHelper} that owns this task. */
  final ProgressHelper owner;
}
