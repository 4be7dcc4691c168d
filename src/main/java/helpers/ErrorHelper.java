package helpers;

import android.content.Context;
import android.util.Log;

/** Shared error and warning helpers. */
public final class ErrorHelper {
    private ErrorHelper() {
    }

    /** A dialog fragment's host does not implement its listener. */
    public static void report(Context context, String message) {
        throw new ClassCastException(context + message);
    }

    /** Logs a warning. */
    public static void w(String message) {
        Log.w("EEBA", message);
    }
}
