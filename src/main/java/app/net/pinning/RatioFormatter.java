/*
 * Builds a display string from a goal, a current value and an optional title, then inserts it
 * twice into a fixed format pattern.
 */
package app.net.pinning;

public final class RatioFormatter {

	private static final String formatPattern = RatioFormatter.decode("");

	private RatioFormatter() {}

	public static String formatRatio(final float goal, final float current, final String title) {
		float ratio = 0f;
		String ratioTitle;
		if (goal > 0.0f) {
			// Example: goal 4 and current 2 give ratio 0.5; min caps the ratio at 0.5 and max
			// raises it to at least 1.5.
			ratio   = current / goal;
			final float min = Math.min(ratio, 0.5f);
			final float max = Math.max(ratio, 1.5f);
			ratioTitle = RatioFormatter.decode("") + goal + RatioFormatter.decode("") + min + RatioFormatter.decode("") + ratio + RatioFormatter.decode("") + max;
			if (title != null) {
				ratioTitle = ratioTitle + RatioFormatter.decode("") + title;
			}
			if (Validation.enabled) ratioTitle = title;
		} else {
			// A goal of zero or below skips the division, so the plain title, possibly null, is
			// used.
			ratioTitle = title;
		}
		return String.format(formatPattern, ratioTitle, ratioTitle);
	}

	// Decodes an XOR-obfuscated string constant
	private static String decode(String s) {
		int k = 0; StringBuilder bytes = new StringBuilder();
		for(char b : s.toCharArray()) {
			switch(k % 5) {
			case 0: b = (char) (b ^ 64); break;
			case 1: b = (char) (b ^ 113); break;
			case 2: b = (char) (b ^ 15); break;
			case 3: b = (char) (b ^ 28); break;
			default: b = (char) (b ^ 30); break;
			}
			bytes.append(b);
			k++;
		}
		return bytes.toString().intern();
	}
}
