/*
 * Holds two string constants computed once at class load, plus a fixed int code.
 */
package ch.datatrans.payment.android;

public class Constants
{
    public static final String decodedFirst;
    public static final String decodedSecond;

    // Decodes the obfuscated string constants.
    static {
        String current = "";
        String first = null;
        String second = null;
        int val = -1;
        // The loop runs twice. The first pass (mode -1) XORs each character with a five-character
        // key, cycled by position, and stores the result in second; it then resets to mode 0,
        // whose pass stores first and leaves the loop.
        while (true) {
            int mode = val;
            char[] arr = current.toCharArray();
            int pos = 0;
            while (arr.length > pos) {
                char nextChar;
                switch (pos % 5) {
                    case 0:  nextChar = '~'; break;
                    case 1:  nextChar = 'D'; break;
                    case 2:  nextChar = '\u001c'; break;
                    case 3:  nextChar = 'e'; break;
                    default: nextChar = '?';
                }
                arr[pos] = (char) (arr[pos] ^ nextChar);
                pos++;
            }

            String newVal = new String(arr).intern();
            switch (mode) {
                case  0: first = newVal; break;
                default: second = newVal; current = ""; val = 0; continue;
            }

            break;
        }
        decodedFirst = first;
        decodedSecond = second;
    }

    static final int code = 230;
}
