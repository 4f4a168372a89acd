/*
 * Builds and shows an alert dialog that reports a network error and offers a retry button and,
 * when cancellable, a cancel button. run() reads every text from the display context's resource
 * provider and attaches RetryClickListener, CancelClickListener and BackKeyListener instances that
 * point back to this object. Those listeners then call retry() or getHost() to restart or cancel
 * the host process. The back key listener is attached in every case, so pressing back cancels the
 * host even when no cancel button is shown.
 */
package ch.datatrans.payment.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentProcess;

/**
 * Runnable to show a confirmation dialog if a network error has been reported.
 * If the dialog is confirmed, the task performs a retry of the payment.
 * 
 */
class NetworkErrorDialog implements Runnable {

    final PaymentProcess host;

    private final DisplayContext displayContext;

    private final boolean cancellable;

    /**
     * Constructs a new NetworkErrorDialog
     * 
     * @param host
     *            PaymentWebFlow instance
     */
    NetworkErrorDialog(PaymentWebFlow host, boolean cancellable) {
        // The display context is taken from the web flow itself, so callers only pass the flow.
        this(host, PaymentWebFlow.getDisplayContext(host), cancellable);
    }

    NetworkErrorDialog(PaymentProcess host, DisplayContext displayContext, boolean cancellable) {
        this.host = host;
        this.displayContext = displayContext;
        this.cancellable = cancellable;
    }

    @Override
    public void run() {
        int flag = DisplayContext.activeFlag;
        Context context = displayContext.getContext();
        IResourceProvider resourceProvider = displayContext
                .getResourceProvider();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resourceProvider.getNWErrorDialogTitleText(context));
        String message;
        if (cancellable) {
            message = resourceProvider.getNWErrorDialogMessageText(context);
            // When DisplayContext.activeFlag is non-zero, PaymentMethod.counter is incremented
            // before the message text is read again.
            if (flag != 0) {
                PaymentMethod.counter++;
                message = resourceProvider.getNWErrorDialogMessageText(context);
            }
        } else {
            message = resourceProvider.getNWErrorDialogMessageText(context);
        }
        builder.setMessage(message);
        builder.setPositiveButton(
                resourceProvider.getNWErrorButtonRetryText(context),
                new RetryClickListener(this));
        // Without cancellable, the dialog has only the retry button.
        if (cancellable)
            builder.setNegativeButton(
                    resourceProvider.getNWErrorButtonCancelText(context),
                    new CancelClickListener(this));
        Dialog dialog = builder.create();
        dialog.setOnKeyListener(new BackKeyListener(this, dialog));
        dialog.show();
    }

    /**
     * Runs the flow again: the retry button's action.
     */
    void retry() {
        // Retry requires host to be a PaymentWebFlow; the cast throws ClassCastException for any
        // other PaymentProcess passed to the second constructor.
        PaymentWebFlow.retry((PaymentWebFlow) host);
    }

    /**
     * Static accessor that the listeners use to reach the process they cancel.
     */
    static PaymentProcess getHost(NetworkErrorDialog owner) {
        return owner.host;
    }
}
