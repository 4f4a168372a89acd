/*
 * Static helpers that tear down UI pieces, logging failures instead of letting them propagate. The
 * two dismiss methods catch IllegalArgumentException separately, logging a fixed message without a
 * stack trace, and log any other exception with its trace. removeViewSafely runs a ViewRemover for
 * a child view either at once or through a Handler. logError writes a warning plus a fixed error
 * line when there is no exception, and an error with the exception otherwise.
 */
package ch.datatrans.payment.android;

import android.app.Dialog;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

class UiSafeUtil {
    private static final String[] strings;
    /**
     * Log tag used for every message this class writes.
     */
    private static final String tag;

    static {
        tag = decode("");
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Strings are stored XOR-ed with a repeating five-value mask.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 120;
                    break;
                default:
                    mask = 74;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Private so the helper class cannot be instantiated.
     */
    private UiSafeUtil() {
    }

    static void dismissDialog(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException iae) {
            // Passing null selects logError's warning path, so this case is logged without a stack
            // trace.
            logError(strings[4], null);
        } catch (Exception e) {
            logError(strings[3], e);
        }
    }

    static void dismissProgress(DelayedProgressDialog dialog) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException iae) {
            logError(strings[2], null);
        } catch (Exception e) {
            logError(strings[1], e);
        }
    }

    static void removeViewSafely(View view, ViewGroup parent, Handler mainHandler) {
        ViewRemover remover = new ViewRemover(parent, view);
        // Without a handler the view is removed at once on the calling thread.
        if (mainHandler == null) {
            remover.run();
            if (DisplayContext.activeFlag == 0) {
                return;
            }
        }
        // With a handler the removal runs later on that handler's thread.
        mainHandler.post(remover);
    }

    private static void logError(String msg, Exception exc) {
        // A null exception writes the message as a warning followed by the fixed line in
        // strings[0].
        if (exc == null) {
            Log.w(tag, msg);
            Log.e(tag, strings[0]);
            if (DisplayContext.activeFlag == 0) {
                return;
            }
        }
        Log.e(tag, msg, exc);
    }

    /**
     * Package-visible entry to the same logging, so other classes use the same tag and
     * null-exception handling.
     */
    static void logFailure(String msg, Exception exc) {
        logError(msg, exc);
    }
}
