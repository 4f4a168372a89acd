/*
 * Computes a MAC over data with a raw key through the JCA Mac API. The algorithm name in
 * strings[1] is used for both the key spec and the Mac instance. The String overload turns text
 * into bytes and delegates to the byte[] overload, and any failure comes back as an unchecked
 * RuntimeException.
 */
package ch.datatrans.payment;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class HmacSigner {

    private HmacSigner() {
    }

    static byte[] sign(byte[] key, String data) {
        // The bytes that get signed depend on the platform default charset used by getBytes().
        return sign(key, data.getBytes());
    }

    static byte[] sign(byte[] key, byte[] data) {
        try {
            // A new Mac is created and initialized on every call, so no Mac state is shared
            // between calls or threads.
            SecretKeySpec signingKey = new SecretKeySpec(key, strings[1]);
            Mac mac = Mac.getInstance(strings[1]);
            mac.init(signingKey);
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(strings[0], e);
        }
    }

    private static final String[] strings = {
            decode(""),
            decode("")
    };

    // strings are stored XOR-encoded with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
