package ch.datatrans.payment.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * The DelayedProgressDialog decorates an instance of ProgressDialog and splits
 * the progress dialog's manipulation operations show() and hide() into separate
 * asynchronous tasks that are run by a Handler instance. The hide task uses a
 * delay of 300ms, so a dialog that is released and acquired again within 300ms
 * stays visible. This has the advantage that a progress dialog doesn't flicker
 * if a progress is quickly updated.
 * 
 * DelayedProgressDialog supports reference counting for a dialog's
 * acquisition. For every acquire() call a corresponding release() call is
 * necessary to trigger the actual hide().
 * 
 */
final class DelayedProgressDialog {

    private ProgressDialog dialog;

    private Handler handler;

    private static final long HIDE_DELAY_MS = 300;

    private Runnable hideTask = new DelayedHideTask(this);

    private Runnable showTask = new DelayedShowTask(this);

    private boolean shouldShow;

    private boolean showing;

    private int count;

    /**
     * Constructs a new instance of a DelayedProgressDialog
     * 
     * @param context
     *            the context to use for the underlying ProgressDialog instance.
     * @param message
     *            the message to display in the progress dialog.
     */
    DelayedProgressDialog(Context context, CharSequence message) {
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        handler = new Handler();
    }

    /**
     * Dismissing a DelayedProgressDialog always immediately dismisses the
     * corresponding ProgressDialog. The reference count is not taken into
     * account.
     */
    synchronized void dismiss() {
        dialog.dismiss();
    }

    synchronized void release() {
        if (count == 1) {
            shouldShow = false;
            handler.postDelayed(hideTask, HIDE_DELAY_MS);
        }
        if (count > 0) {
            --count;
        }
    }

    synchronized void reset() {
        if (count > 0) {
            count = 0;
            shouldShow = false;
            handler.postDelayed(hideTask, HIDE_DELAY_MS);
        }
    }

    /**
     * Acquires a dialog, incrementing the dialog's reference counter.
     */
    synchronized void acquire() {
        handler.removeCallbacks(hideTask);
        if (count == 0) {
            shouldShow = true;
            handler.post(showTask);
        }
        ++count;
    }

    static boolean isShowing(DelayedProgressDialog owner) {
        return owner.showing;
    }

    static boolean isShowPending(DelayedProgressDialog owner) {
        return owner.shouldShow;
    }

    static ProgressDialog getDialog(DelayedProgressDialog owner) {
        return owner.dialog;
    }

    static void setShowing(DelayedProgressDialog owner,
            boolean showing) {
        owner.showing = showing;
    }
}
