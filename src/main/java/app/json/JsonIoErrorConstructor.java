/*
 * Fails deserialization on purpose, throwing a JsonIOException that carries the stored message
 * each time an instance is requested. Every mode takes the same branch outcome, so the mode never
 * changes the result and construct() never returns normally.
 */
package app.json;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ObjectConstructor;

/**
 * Throws a JsonIOException with the stored message whenever it is asked to construct an object.
 */
public final class JsonIoErrorConstructor implements ObjectConstructor {
    public final int mode;
    public final String message;

    public JsonIoErrorConstructor(String message, int mode) {
        this.mode = mode;
        this.message = message;
    }

    @Override
    public final Object construct() {
        switch (mode) {
            case 0:
                throw new JsonIOException(message);
            case 1:
                throw new JsonIOException(message);
            case 2:
                throw new JsonIOException(message);
            default:
                throw new JsonIOException(message);
        }
    }
}
