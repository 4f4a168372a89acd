package ch.datatrans.payment.android;

import android.view.View;
import android.view.ViewGroup;

/**
 * Runnable that removes a child view from its parent ViewGroup.
 * 
 */
class ViewRemover implements Runnable {

    private final ViewGroup parent;

    private final View child;

    /**
     * Constructs a new ViewRemover
     * 
     * @param parent
     *            the parent view group from which a child is removed.
     * @param child
     *            the child to remove.
     */
    ViewRemover(ViewGroup parent, View child) {
        this.parent = parent;
        this.child = child;
    }

    @Override
    public void run() {
        try {
            parent.removeView(child);
        } catch (IllegalArgumentException ex) {
            UiSafeUtil.logFailure(decodedStrings[1],
                    null);
        } catch (Exception ex) {
            UiSafeUtil.logFailure(decodedStrings[0],
                    ex);
        }
    }

    private static final String[] decodedStrings = { decode(""), decode("") };

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
            case 0:
                key = 51;
                break;
            case 1:
                key = 49;
                break;
            case 2:
                key = 47;
                break;
            case 3:
                key = 7;
                break;
            default:
                key = 22;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
