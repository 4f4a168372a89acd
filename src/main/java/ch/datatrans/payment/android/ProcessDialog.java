/*
 * A themed Android Dialog linked to a DisplayContext and a PaymentProcess, in which pressing back
 * cancels the process.
 */
package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.Context;

import ch.datatrans.payment.PaymentProcess;

class ProcessDialog extends Dialog {
    final DisplayContext context;
    private final PaymentProcess processor;

    ProcessDialog(DisplayContext context, Context dialogContext, int theme, PaymentProcess processor) {
        super(dialogContext, theme);
        this.context = context;
        this.processor = processor;
    }

    @Override
    public void onBackPressed() {
        this.processor.cancel();
    }
}
