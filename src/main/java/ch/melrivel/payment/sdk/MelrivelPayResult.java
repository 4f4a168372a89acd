/*
 * Plain constants; MelrivelHelper treats TW_B_SUCCESS as success and every other one as an error.
 */
package ch.melrivel.payment.sdk;

/**
 * The results that {@link Melrivel} reports.
 */
public enum MelrivelPayResult {
    TW_B_SUCCESS,
    TW_B_ERROR,
    TW_B_APP_NOT_INSTALLED,
    TW_T_TOKEN_FORMAT_INVALID,
    TW_ANDROID_RESULT_HANDLER_IS_NULL
}
