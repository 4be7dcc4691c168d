package helpers;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonIOException;

import java.lang.reflect.Type;

/** Shared error and warning helpers. */
public final class ErrorHelper {
    private ErrorHelper() {
    }

    /** A dialog fragment's host does not implement its listener. */
    public static void report(Context context, String message) {
        throw new ClassCastException(context + message);
    }

    /** A type that cannot be constructed. */
    public static void fail(String message, Type type) {
        throw new JsonIOException(message + type);
    }

    /** Logs a warning. */
    public static void w(String message) {
        Log.w("EEBA", message);
    }
}
