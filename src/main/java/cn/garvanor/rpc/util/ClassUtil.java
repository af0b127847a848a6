package cn.garvanor.rpc.util;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a class's canonical name, as the client sends it, back into the class.
 */
public final class ClassUtil {

    /**
     * Keyed by the primitive's name, e.g. "int" -> int.class, because Class.forName cannot find
     * primitives.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();

    static {
        for (Class<?> primitive : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class }) {
            PRIMITIVES.put(primitive.getName(), primitive);
        }
    }

    private ClassUtil() {
    }

    /**
     * Returns null for null. For example, "java.util.Map.Entry[][]" strips "[]" twice, resolves
     * java.util.Map$Entry, and then builds the two array classes.
     */
    public static Class<?> string2Class(String className) throws ClassNotFoundException {
        if (className == null) {
            return null;
        }
        if (className.endsWith("[]")) {
            // The empty array is made only to get its class.
            return Array.newInstance(string2Class(className.substring(0, className.length() - 2)), 0).getClass();
        }
        Class<?> primitive = PRIMITIVES.get(className);
        if (primitive != null) {
            return primitive;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // a nested class: its canonical name joins it to its outer class with a dot
            int dot = className.lastIndexOf('.');
            // A name without a dot has no outer class left to try, so the first failure is
            // rethrown.
            if (dot < 0) {
                throw e;
            }
            return Class.forName(string2Class(className.substring(0, dot)).getName() + "$" + className.substring(dot + 1));
        }
    }
}
