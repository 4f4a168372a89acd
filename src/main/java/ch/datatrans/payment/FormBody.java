/*
 * Holds a request body and its content type. The map constructor URL-encodes each form name and
 * value with the given charset, joins them into one string and turns that string into bytes. Both
 * constructors end up setting the same two fields, and the getters return them exactly as stored.
 */
package ch.datatrans.payment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

final class FormBody {

    /**
     * The getter returns this same array rather than a copy, so any change a caller makes to it
     * also changes the stored body.
     */
    byte[] body;
    String contentType;

    FormBody(String contentType, byte[] body) {
        this.contentType = contentType;
        this.body = body;
    }

    FormBody(String contentType, Map<String, String> form, String charset) {
        // encodeForm runs before any field is set, so an unknown charset makes construction itself
        // fail with a TechnicalException.
        this(contentType, encodeForm(form, charset));
    }

    byte[] getBody() {
        return this.body;
    }

    String getContentType() {
        return this.contentType;
    }

    private static byte[] encodeForm(Map<String, String> form, String charset) {
        boolean flowFlag = AliasPaymentMethod.controlFlowFlag;
        try {
            StringBuilder encodedBody = new StringBuilder();
            Iterator<Map.Entry<String, String>> it = form.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                String name = e.getKey();
                // URLEncoder.encode throws UnsupportedEncodingException for a charset name it does
                // not know, and the catch below rewraps that exception.
                name = URLEncoder.encode(name, charset);
                String value = e.getValue();
                value = URLEncoder.encode(value, charset);
                encodedBody.append(name).append("").append(value);
                while (it.hasNext()) {
                    encodedBody.append("");
                    if (!flowFlag) {
                        break;
                    }
                    break;
                }
            }
            // URLEncoder output is all ASCII, so the platform default charset that getBytes() uses
            // does not change the bytes of the encoded pairs.
            return encodedBody.toString().getBytes();
        } catch (UnsupportedEncodingException e) {
            throw new TechnicalException(strings, e);
        }
    }

    /**
     * Holds the message for the TechnicalException above and is decoded once, when the class
     * loads.
     */
    private static final String strings = decode("");

    // strings are stored XOR-encoded with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each char is XORed with a key chosen by its position modulo 5. For index 7, 7 % 5 = 2
        // selects key 55. Running the same pass again restores the input.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern() makes equal decoded strings share one instance from the string pool.
        return new String(chars).intern();
    }
}
