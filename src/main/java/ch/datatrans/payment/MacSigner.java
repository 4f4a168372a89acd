package ch.datatrans.payment;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * MAC Signer.
 */
final class MacSigner
{
    /**
     * Prevent from instantiation.
     */
    private MacSigner()
    {
    }

    /**
     * Computes a MAC signature over the given payload.
     * @param secret The secret key.
     * @param body The payload.
     * @return the signature bytes
     */
    static byte[] hmac(final byte[] secret, final String body)
    {
        return hmacBytes(secret, body.getBytes());
    }

    /**
     * Computes a MAC signature over the given payload.
     * @param secret The secret key.
     * @param body The payload.
     * @return the signature bytes
     */
    static byte[] hmacBytes(final byte[] secret, final byte[] body)
    {
        final SecretKeySpec key;
        final Mac mac;

        try
        {
            key = new SecretKeySpec(secret, constants[1]);
            mac = Mac.getInstance(constants[1]);
            mac.init(key);
            return mac.doFinal(body);
        }
        catch (final Exception e)
        {
            throw new RuntimeException(constants[0], e);
        }
    }

    /**
     * Decodes an obfuscated string constant.
     * @param s The encoded string.
     * @return The decoded string.
     */
    private static String decode(final String s)
    {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            final int key;
            switch (i % 5)
            {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] constants = new String[]{
        decode(""),
        decode("")
    };
}
