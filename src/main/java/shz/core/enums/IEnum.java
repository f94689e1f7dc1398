/*
 * Contract for enums that pair a code with a value; an enum meets name() through Enum's own final
 * name().
 */
package shz.core.enums;

/**
 * 编码-值枚举
 */
public interface IEnum<C, V> {
    C getCode();

    V getValue();

    String name();
}
