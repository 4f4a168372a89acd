package ch.datatrans.payment.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * This class helps displaying a loading indicator in response to the loading of an URL.
 * 
 * Showing and hiding the indicator for every single request would lead to screen flickering, which feels
 * annoying. This helper therefore delays the hiding of the indicator by a short threshold time.
 * 
 * If a new show occurs while the hide is pending, the hide action will be cancelled but the visibility of the
 * indicator will not change (it was shown before and will be kept).
 */
final class ProgressHelper {
  
  /**
   * @param owner the context to create the dialog in
   * @param message text to be displayed
   */
  ProgressHelper(Context owner, CharSequence message) {
    super();
    // Create and configure a ProgressDialog.
    this.dialog = new ProgressDialog(owner);
    this.dialog.setIndeterminate(true);
    this.dialog.setMessage(message);
    this.dialog.setCancelable(false);
    
    // Also create a Handler for scheduling tasks on the UI thread.
    this.handler = new Handler();
  }
  
  synchronized void dismissNow() {
    // Just call dismiss() on the dialog without any handling.
    this.dialog.dismiss();
  }
  
  /**
   * Decrements the counter and schedules hiding if the counter goes zero.
   */
  synchronized void hide() {
    if (this.count == 1) {
      this.pendingShow = false;
      this.handler.postDelayed(this.hideTask, delayMillis);
    }
    
    if (this.count > 0)
      --this.count;
  }
  
  /**
   * Resets the counter and hides.
   */
  synchronized void resetAndHide() {
    if (this.count > 0) {
      this.count = 0;
      this.pendingShow = false;
      this.handler.postDelayed(this.hideTask, delayMillis);
    }
  }
  
  /**
   * Increments the counter and shows the indicator if needed.
   */
  synchronized void show() {
    this.handler.removeCallbacks(this.hideTask);
    
    // If this is the first count, schedule display.
    if (this.count == 0) {
      this.pendingShow = true;
      this.handler.post(this.showTask);
    }
    
    ++this.count;
  }
  
  static boolean isShowing(ProgressHelper helper) {
    return helper.showing;
  }
  
  static boolean isPendingShow(ProgressHelper helper) {
    return helper.pendingShow;
  }
  
  static ProgressDialog getDialog(ProgressHelper helper) {
    return helper.dialog;
  }
  
  static void setShowing(ProgressHelper helper, boolean showing) {
    helper.showing = showing;
  }
  
  /** The milliseconds to wait when hiding the indicator. */
  private static final long delayMillis = 300L;
  
  /** The dialog which will be used for indicating the processing. */
  private ProgressDialog dialog;
  
  /** The handler used for scheduling tasks on the UI thread. */
  private Handler handler;
  
  /** An internal counter for the number of processes that tried to show the indicator - minus the hides. */
  private int count;
  
  /** Indicates that an action to show the progress indicator is already scheduled. */
  private boolean pendingShow;
  
  /** Task to show the progress indicator. */
  private Runnable showTask = new ShowProgressTask(this);
  
  /** Indicates whether the progress indicator is currently being shown. */
  private boolean showing;
  
  /** Task to hide the progress indicator. */
  private Runnable hideTask = new HideProgressTask(this);
  
}
