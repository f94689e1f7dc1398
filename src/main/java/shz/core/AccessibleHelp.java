/*
 * Reflection helpers over class hierarchies and generic types. methods and fields walk from a
 * class up to, but not including, Object, collecting declared members. getTypes reads type names
 * from a generic type string or the type arguments of a field. typeToClass reduces any reflective
 * Type to a Class, loading array classes through ClassLoaderHelp, and getField wraps
 * IllegalAccessException in PRException.
 */
package shz.core;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import shz.core.cl.ClassLoaderHelp;

/**
 * 反射辅助
 */
public final class AccessibleHelp {
    private AccessibleHelp() {
    }

    /**
     * 类及父类(不含Object)的方法中满足条件的方法，子类覆盖的方法只取一次
     */
    public static List<Method> methods(Class<?> cls, Predicate<Method> predicate) {
        List<Method> methods = new ArrayList<>();
        Set<String> signatures = new HashSet<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The signature is name plus parameter types, and the subclass is seen first. An
                // overriding method is kept and the overridden one skipped, even when the
                // predicate rejects the first. Bridge and synthetic methods are dropped.
                if (m.isBridge() || m.isSynthetic() || !signatures.add(m.getName() + Arrays.toString(m.getParameterTypes())))
                    continue;
                if (predicate.test(m)) methods.add(m);
            }
        }
        return methods;
    }

    /**
     * 类及父类的所有字段
     */
    public static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Fields that cannot be made accessible are left out instead of failing later.
                // Same-named fields of a subclass and a superclass both appear, subclass first.
                if (!f.isSynthetic() && f.trySetAccessible()) fields.add(f);
            }
        }
        return fields;
    }

    public static Object getField(Field field, Object obj) {
        try {
            // Static fields are read with a null receiver, so obj may be null for them.
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : obj);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 基本类型、包装类、文本、数字、日期及枚举
     */
    public static boolean isCommon(Class<?> cls) {
        if (cls == null) return false;
        // Any CharSequence counts, as do all Number subclasses including BigDecimal,
        // java.util.Date and its subclasses, and every type implementing Temporal.
        return cls.isPrimitive() || cls == Boolean.class || cls == Character.class || CharSequence.class.isAssignableFrom(cls)
                || Number.class.isAssignableFrom(cls) || Date.class.isAssignableFrom(cls) || Temporal.class.isAssignableFrom(cls)
                || cls.isEnum() || cls == UUID.class;
    }

    /**
     * 泛型类型字符串中的类名，如java.util.Map<java.lang.String, a.B>得到java.util.Map、java.lang.String、a.B；数组取元素类型
     */
    public static List<String> getTypes(String type) {
        List<String> types = new ArrayList<>();
        if (type == null) return types;
        // Splits on runs of <, >, commas, &, whitespace and brackets, then drops the ?, extends
        // and super tokens. "java.util.List<? extends a.B>[]" therefore yields java.util.List and
        // a.B.
        for (String s : type.split("[<>,&\\s\\[\\]]+")) {
            if (!s.isEmpty() && !"?".equals(s) && !"extends".equals(s) && !"super".equals(s)) types.add(s);
        }
        return types;
    }

    /**
     * 字段的类型参数(数组取元素类型)
     */
    public static Type[] getTypes(Field field) {
        Type type = field.getGenericType();
        // For Map<String, Integer> this returns String and Integer. For List<T>[] it returns the
        // component List<T>, for int[] the class int, and for a plain non-generic field an empty
        // array.
        if (type instanceof ParameterizedType) return ((ParameterizedType) type).getActualTypeArguments();
        if (type instanceof GenericArrayType) return new Type[]{((GenericArrayType) type).getGenericComponentType()};
        if (field.getType().isArray()) return new Type[]{field.getType().getComponentType()};
        return new Type[0];
    }

    public static Class<?> typeToClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return typeToClass(((ParameterizedType) type).getRawType());
        if (type instanceof GenericArrayType) {
            Class<?> component = typeToClass(((GenericArrayType) type).getGenericComponentType());
            // A generic array such as List<String>[] maps to List[] by loading the component's
            // name plus "[]", which ClassLoaderHelp.load resolves to the array class.
            return component == null ? null : ClassLoaderHelp.load(component.getName() + "[]");
        }
        // A type variable or wildcard becomes its first upper bound, which is Object when none is
        // declared. So <T extends Number> gives Number and ? super X gives Object.
        if (type instanceof TypeVariable) return typeToClass(((TypeVariable<?>) type).getBounds()[0]);
        if (type instanceof WildcardType) return typeToClass(((WildcardType) type).getUpperBounds()[0]);
        // Null for any other Type implementation.
        return null;
    }
}
