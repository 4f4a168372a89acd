/*
 * Fires when a TimeoutWebViewClient times out: it cancels the client's timer and, while a URL is
 * still loading, posts an ErrorLogTask to the client's handler.
 */
package ch.datatrans.payment.android;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {

   final TimeoutWebViewClient owner;

   TimeoutTask(TimeoutWebViewClient client) {
      super();
      this.owner = client;
   }

    @Override
    public void run() {
        // Locking the client makes the timer cancel and the URL check one step against other code
        // that locks it.
        synchronized (this.owner) {
            TimeoutWebViewClient.cancelTimerOf(owner);
            if (TimeoutWebViewClient.getCurrentUrlOf(owner) != null) {
                TimeoutWebViewClient.getHandlerOf(owner).post(new ErrorLogTask(this));
            }
        }
    }

    static TimeoutWebViewClient getOwner(TimeoutTask task) {
      return task.owner;
   }

}
