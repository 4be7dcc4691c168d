package helpers;

import android.util.Log;

/** Shared error and warning helpers. */
public final class ErrorHelper {
    private ErrorHelper() {
    }

    /** Logs a warning. */
    public static void w(String message) {
        Log.w("EEBA", message);
    }
}
