package xyz.fenbetra;

/**
 * Small helpers for comparing objects.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null, or when a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
