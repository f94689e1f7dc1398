/*
 * Holds one shared sentinel instance; being a plain Object, it equals nothing but itself.
 */
package shz.core.constant;

/**
 * 表示"不处理"的占位值
 */
public final class NullConstant {
    private NullConstant() {
    }

    public static final Object OBJECT = new Object();
}
