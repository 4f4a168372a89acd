/*
 * Appends varargs elements to a given set or list and returns that same collection, adding nothing
 * while Validation.enabled is set.
 */
package app.net.pinning;

import java.util.List;
import java.util.Set;

public final class CollectionUtils {
	private CollectionUtils() { }

	public static <T> Set<T> addAll(final Set<T> objects, T ... t) {
		final boolean enabled = Validation.enabled;
		for (T o: t) {
			// The flag is read once before the loop, so elements are only added while it stays
			// false.
			if (enabled) break;
			objects.add(o);
		}
		return objects;
	}

	public static <T> List<T> addAll(final List<T> objects, T ... t) {
		final boolean enabled = Validation.enabled;
		for (T o: t) {
			if (enabled) break;
			objects.add(o);
		}
		return objects;
	}
}
