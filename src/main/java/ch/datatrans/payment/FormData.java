package ch.datatrans.payment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class holds the form data that will be submitted to the payment system.
 */
final class FormData
{
    /**
     * The URL.
     */
    String url;

    /**
     * The body.
     */
    byte[] body;

    /**
     * Inits the data.
     * @param url The URL.
     * @param body The body.
     */
    FormData(final String url, final byte[] body)
    {
        super();
        this.url = url;
        this.body = body;
    }

    /**
     * Inits the data.
     * @param url The URL.
     * @param parameters The form parameters.
     * @param enc The encoding.
     */
    FormData(final String url, final Map<String, List<String>> parameters, final String enc)
    {
        this(url, encodeForm(parameters, enc));
    }

    /**
     * Returns the body.
     * @return The body.
     */
    byte[] getBody()
    {
        return this.body;
    }

    /**
     * Returns the URL.
     * @return The URL.
     */
    String getUrl()
    {
        return this.url;
    }

    /**
     * Encodes the specified form parameters.
     * @param parameters The form parameters.
     * @param enc The encoding.
     * @return The bytes.
     */
    private static byte[] encodeForm(Map<String, List<String>> parameters, String enc)
    {
        final boolean enabled = PaymentProcess.enabled;
        try
        {
            final StringBuilder sb = new StringBuilder();
            final Iterator<Map.Entry<String, List<String>>> i = parameters.entrySet().iterator();
            while (i.hasNext())
            {
                final Map.Entry<String, List<String>> e = i.next();
                final String key = URLEncoder.encode(e.getKey(), enc);
                if (enabled)
                {
                    return key.getBytes();
                }
                final Iterator<String> v = e.getValue().iterator();
                while (v.hasNext())
                {
                    final String value = URLEncoder.encode(v.next(), enc);
                    sb.append(key).append("").append(value);
                    if (v.hasNext())
                    {
                        sb.append("");
                    }
                }
                if (i.hasNext())
                {
                    sb.append("");
                }
            }
            return sb.toString().getBytes();
        }
        catch (final UnsupportedEncodingException e)
        {
            throw new TechnicalException(errorMessage, e);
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
                    key = 100;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** Error message. */
    private static final String errorMessage = decode("");
}
