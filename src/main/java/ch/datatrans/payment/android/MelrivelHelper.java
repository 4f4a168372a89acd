/*
 * Connects the wallet SDK to an AndroidPaymentProcess. Each start method builds a fresh Melrivel
 * for the stored environment and passes this object as the result callback, so onResult reports
 * the outcome back to the process.
 */
package ch.datatrans.payment.android;

import android.app.Activity;

import ch.melrivel.payment.sdk.Melrivel;
import ch.melrivel.payment.sdk.MelrivelEnvironment;
import ch.melrivel.payment.sdk.MelrivelPayResult;
import ch.melrivel.payment.sdk.ResultCallback;

/**
 * Starts the MELRIVEL wallet app for a payment or a registration and hands its result to the process.
 */
class MelrivelHelper implements ResultCallback
{
    private final AndroidPaymentProcess process;

    private final MelrivelEnvironment environment;

    MelrivelHelper(AndroidPaymentProcess process, MelrivelEnvironment environment)
    {
        this.process = process;
        this.environment = environment;
    }

    void startPayment(Activity activity, String token)
    {
        Melrivel.create(environment).payWithToken(token, this, activity);
    }

    void startRegistration(Activity activity, String token)
    {
        Melrivel.create(environment).registerForExpressCheckout(token, this, activity);
    }

    @Override
    public void onResult(MelrivelPayResult result)
    {
        // Only TW_B_SUCCESS completes the process; every other result becomes an error whose
        // message is the name of that result constant.
        if (result == MelrivelPayResult.TW_B_SUCCESS)
        {
            process.onComplete();
            return;
        }
        process.onError(new IllegalStateException(result.name()));
    }
}
