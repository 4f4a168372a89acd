/*
 * Builds a text report of how value compares with base by joining five stored text pieces with the
 * base, two clamped bounds and the ratio, then passes the result through a stored format string.
 * The pieces are decoded once in the static initializer and shared by every call.
 */
package app.net.security;

public final class ProportionFormatter
{
    private static final String format;
    /**
     * formatRatio uses these pieces in the order 4, 3, 0, 1, then 2 for the extra text.
     */
    private static final String[] strings;
    
    private ProportionFormatter() {
    }
    
    static {
        format = decode("");
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Strings are stored XOR-masked with a five-character rolling key.
    private static String decode(final String item) {
        final char[] array = item.toCharArray();
        int j = 0;
        while (j < array.length) {
            final int key;
            // The key repeats every five characters by position, so index 7 uses key 2 because 7 %
            // 5 is 2.
            switch (j % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 79;
                    break;
            }
            array[j] ^= key;
            ++j;
        }
        // XOR with the same key undoes itself, so encoding and decoding are one operation.
        return new String(array).intern();
    }
    
    public static String formatRatio(final float base, final float value, final String extra) {
        String string;
        if (base > 0.0f) {
            final float ratio = value / base;
            // max is at least 1.5 and min at most 0.5: ratio 2.0 gives max 2.0 and min 0.5; ratio
            // 0.25 gives max 1.5 and min 0.25.
            final float max = Math.max(ratio, 1.5f);
            final float min = Math.min(ratio, 0.5f);
            string = new StringBuilder(ProportionFormatter.strings[4]).append(base).append(ProportionFormatter.strings[3]).append(min).append(ProportionFormatter.strings[0]).append(ratio).append(ProportionFormatter.strings[1]).append(max).toString();
            if (extra != null) {
                string = new StringBuilder(string).append(ProportionFormatter.strings[2]).append(extra).toString();
                if (CertificatePinner.guard != 0) {
                    string = extra;
                }
            }
        }
        else {
            // A zero, negative or NaN base skips the ratio, so only extra (possibly null) reaches
            // the format.
            string = extra;
        }
        // The same string fills both format arguments.
        return String.format(ProportionFormatter.format, string, string);
    }
}
