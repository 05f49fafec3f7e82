/*
 * Static helpers: three-way comparison of ints and longs, equality that tolerates nulls, argument
 * checks that throw with a caller-supplied message, and an identity function for RxJava.
 */
package app.util;

import io.reactivex.rxjava3.functions.Function;

public final class ObjectUtils {

    public static int compareInt(int a, int b) {
        return (a < b) ? -1 : ((a > b) ? 1 : 0);
    }

    public static int compareLong(long a, long b) {
        return (a < b) ? -1 : ((a > b) ? 1 : 0);
    }

    public static boolean areEqual(Object a, Object b) {
        // areEqual(null, null) is true through ==, while areEqual(null, x) is false without
        // calling equals.
        return (a == b) || (a != null && a.equals(b));
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    /**
     * For example checkPositive(0, "count") throws "count > 0 required but it was 0"; positive
     * values are returned unchanged.
     */
    public static int checkPositive(int i, String message) {
        if (i <= 0) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append(message)
                    .append(" > 0 required but it was ")
                    .append(i).toString());
        }
        return i;
    }


    static final Function<Object, Object> NO_OP = new NoOpFunction();

    static final class NoOpFunction implements Function<Object, Object> {
        public Object apply(Object o) { return o; }
    }
}
