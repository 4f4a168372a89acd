/*
 * Holds two string constants, computed once in the static initializer through decode, plus one
 * integer constant.
 */
package ch.datatrans.payment.android;

/**
 * Class to hold code and key strings
 * 
 */
class StringConstants {

    static final String primaryKey;

    static final String secondaryKey;

    static final int codeValue = 172;

    static {
        primaryKey = decode("");
        secondaryKey = decode("");
    }

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its position modulo 5, so the keys repeat every
        // five chars; for example, index 7 gives 7 % 5 = 2 and uses key 89.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
            case 0:
                key = 73;
                break;
            case 1:
                key = 99;
                break;
            case 2:
                key = 89;
                break;
            case 3:
                key = 82;
                break;
            default:
                key = 1;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

}
