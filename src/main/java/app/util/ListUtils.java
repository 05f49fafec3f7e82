package app.util;

import java.util.Collections;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /** The list itself, or an empty one for null. */
    public static <T> List<T> safeList(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }
}
