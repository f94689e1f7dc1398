/*
 * Turns a class name into the IEnum constants of that enum, in declaration order, using
 * ClassLoaderHelp and reflection.
 */
package shz.core.enums;

import java.util.ArrayList;
import java.util.List;

import shz.core.cl.ClassLoaderHelp;

/**
 * 枚举辅助
 */
public final class EnumHelp {
    private EnumHelp() {
    }

    /**
     * 类名对应的{@link IEnum}枚举常量，不存在时为空列表
     */
    public static List<IEnum<?, ?>> enumSet(String className) {
        List<IEnum<?, ?>> list = new ArrayList<>();
        Class<?> cls = ClassLoaderHelp.load(className);
        // If any check fails, including a null class from the loader, the caller gets the
        // still-empty list rather than an error.
        if (cls == null || !cls.isEnum() || !IEnum.class.isAssignableFrom(cls)) return list;
        for (Object e : cls.getEnumConstants()) list.add((IEnum<?, ?>) e);
        return list;
    }
}
