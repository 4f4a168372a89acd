/*
 * Receives the MelrivelPayResult reported when a Melrivel flow ends.
 */
package ch.melrivel.payment.sdk;

public interface ResultCallback {
    void onResult(MelrivelPayResult result);
}
