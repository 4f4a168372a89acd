/*
 * Static helpers that add each vararg element to the passed set or list and return that same
 * collection for chaining.
 */
package app.pinning;

import java.util.List;
import java.util.Set;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	public static <T> Set<T> addAll(Set<T> _aoSet,T... toAdd) {
		for (T _oElement : toAdd) {
			_aoSet.add(_oElement);
		}
		return _aoSet;
	}

	public static <T> List<T> addAll(List<T> paoList, T... toAdd) {
		for (T _oElement : toAdd) {
			paoList.add(_oElement);
		}
		return paoList;
	}
	
}
