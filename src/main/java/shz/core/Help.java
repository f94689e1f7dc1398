/*
 * General string and truth-value helpers. joinKey is the run-time half of the cache keys built by
 * KeyHelp, which emits calls to it.
 */
package shz.core;

import java.util.StringJoiner;

/**
 * 常用辅助
 */
public final class Help {
    private Help() {
    }

    /**
     * 驼峰转大写下划线，如RedisAcceptor转为REDIS_ACCEPTOR
     */
    public static String humpToUnderlineUpperCase(String s) {
        if (NullHelp.isEmpty(s)) return s;
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // No underscore goes before the first character or after an existing underscore, so
            // "A_B" stays A_B. Consecutive capitals each get one, so "HTTPCode" gives
            // H_T_T_P_CODE.
            if (Character.isUpperCase(c) && i > 0 && s.charAt(i - 1) != '_') sb.append('_');
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /**
     * true、非0数字、"true"及"1"为真
     */
    public static boolean isTrue(Object obj) {
        if (obj instanceof Boolean) return (Boolean) obj;
        // Any non-zero number is true, including 0.5 and NaN, since NaN != 0.
        if (obj instanceof Number) return ((Number) obj).doubleValue() != 0;
        if (obj instanceof CharSequence) return "true".equalsIgnoreCase(obj.toString().trim()) || "1".equals(obj.toString().trim());
        return false;
    }

    public static boolean isFalse(Boolean b) {
        // Null counts as false here.
        return !Boolean.TRUE.equals(b);
    }

    public static String toString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    /**
     * 以':'连接非空的部分，注解处理器生成的缓存key使用
     */
    public static String joinKey(Object... parts) {
        StringJoiner joiner = new StringJoiner(":");
        // Null parts and empty strings, collections, maps and arrays are skipped without leaving a
        // gap. joinKey("user", null, 7) gives "user:7", and all-empty parts give "".
        for (Object part : parts) if (NullHelp.nonEmpty(part)) joiner.add(part.toString());
        return joiner.toString();
    }
}
