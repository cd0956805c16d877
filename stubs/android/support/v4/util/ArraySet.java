// Stands in for the Android support library (android.support.v4.util.ArraySet).
package android.support.v4.util;

import java.util.HashSet;

/**
 * A set of distinct elements.
 *
 * @param <E> the element type
 */
public class ArraySet<E> extends HashSet<E> {
}
