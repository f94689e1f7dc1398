/*
 * Assigns reflected field values, converting text to the field's type first. simpleSet passes
 * strings that are not already of the field type through parse. parse handles the primitives,
 * their wrappers, BigDecimal and BigInteger, and returns null for anything it cannot convert.
 */
package shz.core;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 字段赋值
 */
public final class FieldSetter {
    private FieldSetter() {
    }

    /**
     * 文本转为指定类型，无法转换时返回null
     */
    public static Object parse(String s, Class<?> type) {
        if (s == null || type == null) return null;
        // Covers String, Object, CharSequence and any other supertype of String, which take the
        // text unchanged.
        if (type.isAssignableFrom(String.class)) return s;
        try {
            // Numbers are trimmed first, so " 42 " parses to 42. "4.2" for an int, or an
            // out-of-range value, lands in the catch and gives null.
            if (type == Integer.class || type == int.class) return Integer.valueOf(s.trim());
            if (type == Long.class || type == long.class) return Long.valueOf(s.trim());
            if (type == Short.class || type == short.class) return Short.valueOf(s.trim());
            if (type == Byte.class || type == byte.class) return Byte.valueOf(s.trim());
            if (type == Double.class || type == double.class) return Double.valueOf(s.trim());
            if (type == Float.class || type == float.class) return Float.valueOf(s.trim());
            if (type == BigDecimal.class) return new BigDecimal(s.trim());
            if (type == BigInteger.class) return new BigInteger(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (type == Boolean.class || type == boolean.class)
            return "true".equalsIgnoreCase(s.trim()) ? Boolean.TRUE : "false".equalsIgnoreCase(s.trim()) ? Boolean.FALSE : null;
        // A char needs exactly one character, untrimmed, so " a" gives null.
        if ((type == Character.class || type == char.class) && s.length() == 1) return s.charAt(0);
        return null;
    }

    /**
     * 设置字段值，文本按字段类型转换
     */
    public static void simpleSet(Field field, Object obj, Object value) {
        if (value instanceof String && !field.getType().isInstance(value)) value = parse((String) value, field.getType());
        // A null for a primitive field, including a failed parse, leaves the field unchanged
        // instead of making Field.set throw.
        if (value == null && field.getType().isPrimitive()) return;
        try {
            field.setAccessible(true);
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }
}
