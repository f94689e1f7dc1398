/*
 * Loads classes from names as they appear in source or in javac type strings. load strips generic
 * arguments, maps primitive and void names through a fixed table and builds array classes from
 * their component. It retries nested class names with '$' until a class is found or no dot
 * remains. The context class loader is preferred, with this class's own loader as the fallback.
 */
package shz.core.cl;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * 类加载辅助
 */
public final class ClassLoaderHelp {
    private ClassLoaderHelp() {
    }

    private static final Map<String, Class<?>> PRIMITIVES = Map.of("boolean", boolean.class, "byte", byte.class,
            "char", char.class, "short", short.class, "int", int.class, "long", long.class,
            "float", float.class, "double", double.class, "void", void.class);

    public static ClassLoader get() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? ClassLoaderHelp.class.getClassLoader() : loader;
    }

    /**
     * 加载类，支持javac的类型字符串：基本类型、void、数组及泛型(取原始类)，找不到返回null
     */
    public static Class<?> load(String type) {
        return load(type, false, get());
    }

    public static Class<?> load(String type, boolean initialize, ClassLoader loader) {
        if (type == null) return null;
        int idx = type.indexOf('<');
        // "java.util.Map<K, V>[]" becomes "java.util.Map[]": everything from the first '<' to the
        // last '>' is cut, keeping any array suffix.
        String name = (idx == -1 ? type : type.substring(0, idx) + type.substring(type.lastIndexOf('>') + 1)).trim();
        if (name.endsWith("[]")) {
            Class<?> component = load(name.substring(0, name.length() - 2), initialize, loader);
            // Each "[]" is peeled off by recursion. "int[][]" loads int, then int[], then int[][],
            // each by creating a zero-length array of the component.
            return component == null ? null : Array.newInstance(component, 0).getClass();
        }
        // Class.forName cannot load primitive names, so they come from this table.
        Class<?> cls = PRIMITIVES.get(name);
        if (cls != null) return cls;
        // 内部类：a.b.Outer.Inner -> a.b.Outer$Inner
        while (true) {
            try {
                return Class.forName(name, initialize, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                int dot = name.lastIndexOf('.');
                if (dot == -1) return null;
                // Replaces the last remaining dot each time. a.b.Outer.Inner next tries
                // a.b.Outer$Inner, then a.b$Outer$Inner, until a class loads or no dot is left; a
                // LinkageError also moves on to the next try.
                name = name.substring(0, dot) + '$' + name.substring(dot + 1);
            }
        }
    }
}
