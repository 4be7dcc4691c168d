/*
 * Builds empty enum-keyed containers for a parameterized type held from construction. The mode
 * picks a map or a set, and the enum class is read from the first type argument on every
 * construct() call. Shapes that cannot yield an enum class go to ErrorHelper.fail.
 */
package app.json;

import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.EnumSet;

import helpers.ErrorHelper;

/**
 * Creates an empty EnumMap (mode 0) or EnumSet (other modes) for the element type of a parameterized type.
 */
public final class EnumCollectionConstructor implements ObjectConstructor {
    /**
     * Only 0 is checked, so any other value, including negatives, produces a set.
     */
    public final int mode;
    public final Type rawType;

    public EnumCollectionConstructor(Type rawType, int mode) {
        this.mode = mode;
        this.rawType = rawType;
    }

    @Override
    public final Object construct() {
        return switch (mode) {
            case 0 -> getEnumMap();
            default -> getEnumSet();
        };
    }

    private Object getEnumMap() {
        if (rawType instanceof ParameterizedType) {
            // Takes the first type argument; for example, EnumMap<Color, String> gives Color.
            final Type arg1 = ((ParameterizedType) rawType).getActualTypeArguments()[0];
            // A wildcard or type variable is not a Class, so it falls through to the failure path.
            if (arg1 instanceof Class<?>) {
                return new EnumMap((Class) arg1);
            }
            ErrorHelper.fail("Invalid EnumMap type: ", rawType);
        } else {
            ErrorHelper.fail("Invalid EnumMap type: ", rawType);
        }

        // Reached only when ErrorHelper.fail returns normally; construct() then yields null.
        return null;
    }

    /**
     * Mirrors getEnumMap but builds an empty EnumSet for the first type argument.
     */
    private Object getEnumSet() {
        if (rawType instanceof ParameterizedType) {
            final Type arg1 = ((ParameterizedType) rawType).getActualTypeArguments()[0];
            if (arg1 instanceof Class<?>) {
                return EnumSet.noneOf((Class) arg1);
            }
            ErrorHelper.fail("Invalid EnumSet type: ", rawType);
        } else {
            ErrorHelper.fail("Invalid EnumSet type: ", rawType);
        }

        // Yields null from construct() if ErrorHelper.fail returns normally.
        return null;
    }
}
