/*
 * Appends every element of a varargs array, in array order, to the given set or list and returns
 * that same collection so the call can be chained.
 */
package app.net.security;

import java.util.List;
import java.util.Set;

public final class CollectionUtils
{
    private CollectionUtils() {
    }
    
    /**
     * The set's own add rules apply, so repeated array elements are kept once; an empty array
     * leaves the set unchanged.
     */
    public static <T> Set<T> addAll(final Set<T> set, final T... array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            set.add(array[i]);
        }
        return set;
    }
    
    public static <T> List<T> addAll(final List<T> list, final T... array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            list.add(array[i]);
        }
        return list;
    }
}
