/*
 * Holds argument checks and the shared static enabled flag read by the other classes shown.
 */
package app.net.pinning;

import java.util.Map;

public class Validation {

	private static final String nullValidation = Validation.decode("");

	private Validation() {
	}

	/**
	 * Throws IllegalArgumentException when the value is null, with the argument name followed by a
	 * fixed suffix as the message.
	 */
	public static void requireNonNull(final Object s, final String name) {
		if (s == null) {
			throw new IllegalArgumentException("" + name + nullValidation);
		}
	}

	public static void putIfNotNull(final String name, final String value, final Map<String, String> params) {
		// Null values are skipped, so an existing entry for the name stays as it was.
		if (value != null) params.put(name, value);
	}

	public static boolean enabled;

	// Decodes an XOR-obfuscated string constant
	private static String decode(String s) {
		int k = 0; StringBuilder bytes = new StringBuilder();
		for(char b : s.toCharArray()) {
			switch(k % 5) {
			case 0: b = (char) (b ^ 9); break;
			case 1: b = (char) (b ^ 121); break;
			case 2: b = (char) (b ^ 62); break;
			case 3: b = (char) (b ^ 56); break;
			default: b = (char) (b ^ 123); break;
			}
			bytes.append(b);
			k++;
		}
		return bytes.toString().intern();
	}
}
