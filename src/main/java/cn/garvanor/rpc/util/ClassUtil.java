package cn.garvanor.rpc.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a class's canonical name, as the client sends it, back into the class.
 */
public final class ClassUtil {

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();

    static {
        for (Class<?> primitive : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class }) {
            PRIMITIVES.put(primitive.getName(), primitive);
        }
    }

    private ClassUtil() {
    }

    public static Class<?> string2Class(String className) throws ClassNotFoundException {
        if (className == null) {
            return null;
        }
        Class<?> primitive = PRIMITIVES.get(className);
        return primitive != null ? primitive : Class.forName(className);
    }
}
