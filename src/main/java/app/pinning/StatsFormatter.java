/*
 * Builds a text summary comparing a current value with a minimum: the ratio, a lower value capped
 * at 0.5 and an upper value floored at 1.5, joined with labels and optionally followed by the
 * caller's format. The result is then passed through String.format with a fixed pattern, with the
 * pattern and labels coming from tables built at class load.
 */
package app.pinning;

public final class StatsFormatter {
	
	private StatsFormatter() {}

	public static String formatRatio(float pfMinimum, float pfCurrent, String format) {
		String sFormattedStats = format;
		// A non-positive or NaN minimum skips the ratio and passes the given format through
		// unchanged, possibly null.
		if (pfMinimum > 0.0f) {
			float efficiency = pfCurrent / pfMinimum;
			// min never exceeds 0.5 and max never falls below 1.5; with minimum 2 and current 4,
			// efficiency is 2.0, min 0.5 and max 2.0.
			float min = Math.min(efficiency, 0.5f);
			float max = Math.max(efficiency, 1.5f);
			
			StringBuilder builder = new StringBuilder(strings[3]);
            builder.append(pfMinimum);
            builder.append(strings[0]);
            builder.append(min);
            builder.append(strings[4]);
            builder.append(efficiency);
            builder.append(strings[2]);
            
            builder.append(max);
            
            sFormattedStats = builder.toString();
			
			// The caller's format is appended after the computed text only when it is present.
			if (format != null) {
	            builder = new StringBuilder(sFormattedStats);
	            builder.append(strings[1]);
	            builder.append(format);
	            sFormattedStats = builder.toString();	                
	        }
		}
		// The same text is passed as both format arguments.
		return String.format(pattern, sFormattedStats, sFormattedStats);
	}
	
	private static final String pattern = decode("");
    private static final String strings[] = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
    public static int enabled;
    
    // Reverses the XOR obfuscation of the string constants
    private static String decode(String psValue)
    {
        char ac[] = psValue.toCharArray();
        int i = 0;
        while (i < ac.length)
        {
            char c1;
            switch(i % 5)
            {
            case 0:
                c1 = 'Z';
                break;

            case 1:
                c1 = ')';
                break;

            case 2:
                c1 = 'J';
                break;

            case 3:
                c1 = 'F';
                break;

            default:
                c1 = 'H';
                break;
            }
            ac[i] = (char)(ac[i] ^ c1);
            i++;
        }
        return (new String(ac)).intern();
    }
}
