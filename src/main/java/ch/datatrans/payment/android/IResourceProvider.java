/*
 * Supplies the loading indicator text and the network error dialog's title, message and Retry and
 * Cancel labels, each looked up with a Context.
 */
package ch.datatrans.payment.android;

import android.content.Context;

/**
 * Gives the texts that the payment process shows; the app implements it.
 */
public interface IResourceProvider
{
    String getNWIndicatorMessageText(Context context);

    String getNWErrorDialogTitleText(Context context);

    String getNWErrorDialogMessageText(Context context);

    String getNWErrorButtonRetryText(Context context);

    String getNWErrorButtonCancelText(Context context);
}
