/*
 * Guard helpers that throw PRException; each check reduces to one boolean passed to requireNon.
 */
package shz.core.msg;

import shz.core.NullHelp;
import shz.core.PRException;

/**
 * 服务端失败校验，不满足时抛出{@link PRException}
 */
public final class ServerFailureMsg {
    private ServerFailureMsg() {
    }

    public static void requireNonNull(Object obj, String fmt, Object... args) {
        requireNon(obj == null, fmt, args);
    }

    public static void requireNonEmpty(Object obj, String msg) {
        requireNon(NullHelp.isEmpty(obj), msg);
    }

    /**
     * 条件为true时抛出异常
     */
    public static void requireNon(boolean condition, String fmt, Object... args) {
        // The text is formatted only when args are given, so a message with a literal % and no
        // args is used as written.
        if (condition) throw new PRException(args.length == 0 ? fmt : String.format(fmt, args));
    }
}
