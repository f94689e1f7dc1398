/*
 * Emptiness tests shared across the code base. Other types, numbers and booleans included, are
 * never empty, so 0 and false count as present.
 */
package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 空值判断
 */
public final class NullHelp {
    private NullHelp() {
    }

    /**
     * null、空字符串、空集合、空Map及空数组
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        // Any array type, primitive or object, is checked through reflection. Any other non-null
        // object is non-empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean nonEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * null或只含空白的文本
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) return true;
        // Only text can be blank. An empty collection is not blank, though isEmpty calls it empty.
        return obj instanceof CharSequence && obj.toString().isBlank();
    }

    public static boolean nonBlank(Object obj) {
        return !isBlank(obj);
    }
}
