package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.Context;

class ProcessDialog extends Dialog {
    final DisplayContext context;
    private final PaymentWebFlow processor;

    ProcessDialog(DisplayContext context, Context dialogContext, int theme, PaymentWebFlow processor) {
        super(dialogContext, theme);
        this.context = context;
        this.processor = processor;
    }

    @Override
    public void onBackPressed() {
        this.processor.cancel();
    }
}
