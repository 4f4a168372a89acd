/*
 * Adds no behavior of its own; the constructor passes the display context, theme and process
 * straight to ProcessDialog.
 */
package ch.datatrans.payment.android;

import android.content.Context;

/**
 * The dialog that shows the payment page of an {@link AndroidPaymentProcess}; Back cancels the process.
 */
class LoadingDialog extends ProcessDialog
{
    LoadingDialog(DisplayContext displayContext, Context context, int theme, AndroidPaymentProcess process)
    {
        super(displayContext, context, theme, process);
    }
}
