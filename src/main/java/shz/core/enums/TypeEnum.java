/*
 * Contract for a type that lists its own code-value pairs as CodeValue objects.
 */
package shz.core.enums;

import java.util.List;

import shz.core.model.CodeValue;

/**
 * 类型枚举：每个枚举常量带一组编码-值
 */
public interface TypeEnum {
    List<CodeValue> codeValues();
}
