package ch.datatrans.payment.android;

import android.util.Log;
import android.webkit.WebViewClient;

/**
 * Runnable that fires a timeout error to the owner's onReceivedError
 * callback and logs a warning if that fails.
 * 
 */
class ErrorLogTask implements Runnable {

    final TimeoutTask host;

    /**
     * Constructs a new ErrorLogTask
     * 
     * @param host
     *            TimeoutTask instance
     */
    ErrorLogTask(TimeoutTask host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            TimeoutTask.getOwner(host).onReceivedError(
                    TimeoutWebViewClient.getWebViewOf(TimeoutTask.getOwner(host)),
                    WebViewClient.ERROR_TIMEOUT,
                    decodedStrings[1],
                    "");
        } catch (Exception ex) {
            Log.w(decodedStrings[0],
                    decodedStrings[2],
                    ex);
        }
    }

    private static final String[] decodedStrings = { decode(""), decode(""), decode("") };

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
            case 0:
                key = 122;
                break;
            case 1:
                key = 13;
                break;
            case 2:
                key = 104;
                break;
            case 3:
                key = 101;
                break;
            default:
                key = 123;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
