/*
 * Builds empty Gson containers for a fixed mode and offers static helpers that concatenate their
 * arguments onto a message and throw. The mode is set once at construction, and every construct()
 * call returns a new, separate instance.
 */
package app.json;

import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Creates an empty map, list, set or deque depending on the mode.
 */
public final class CollectionConstructor implements ObjectConstructor {
    /**
     * Fixed at construction: values 0 to 7 pick a specific collection, and anything else picks the
     * deque.
     */
    public final int mode;

    public CollectionConstructor(int mode) { this.mode = mode; }

    @Override
    public Object construct() {
        return switch (mode) {
            case 0 -> new LinkedTreeMap(true);
            case 1 -> new LinkedHashMap();
            case 2 -> new TreeMap();
            case 3 -> new ConcurrentHashMap();
            case 4 -> new ConcurrentSkipListMap();
            case 5 -> new ArrayList();
            case 6 -> new LinkedHashSet();
            case 7 -> new TreeSet();
            // Covers every other mode, including negatives; for example, -1 or 8 both give an
            // ArrayDeque.
            default -> new ArrayDeque();
        };
    }

    public static void throwJsonSyntaxException(String exception, int value, Object obj, Object next) {
        // The values are appended without separators, and a null object appends as "null". For
        // example, ("at ", 3, "x", null) gives "at 3xnull".
        exception = new StringBuilder(exception).append(value).append(obj).append(next).toString();
        throw new JsonSyntaxException(exception);
    }

    public static void throwIllegalState(String exception, Object obj) {
        exception = new StringBuilder(exception).append(obj).toString();
        throw new IllegalStateException(exception);
    }

    /**
     * Like the other helpers, this one never returns normally, so code after a call to it does not
     * run.
     */
    public static void throwIllegalArgument(String exception, Object obj, Object next, Object previous) {
        throw new IllegalArgumentException(new StringBuilder(exception).append(obj).append(next).append(previous).toString());
    }
}
