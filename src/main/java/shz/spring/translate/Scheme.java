package shz.spring.translate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 编码到值的转换
 * 要标注该注解, 字段必须是
 * 1. 基础/原生类型
 * 2. String 类型
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Scheme {
    /**
     * 转换表达式, 格式为<br>
     * 1. 枚举类型: 使用 {@link shz.core.enums.IEnum} 的 code 到 value 的映射<br>
     * 2. 枚举类型:枚举名: 使用该 {@link shz.core.enums.TypeEnum} 的 codeValues<br>
     * 3. DICT:字典类型: 使用 {@link TranslateHandler#dictByType(String)} 的结果
     */
    String value();
    /**
     * 字段不为空时, 该字段的值只读.
     * 转换到该字段
     */
    String refField() default "";
}
