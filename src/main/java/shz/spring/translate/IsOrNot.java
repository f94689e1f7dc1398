/*
 * Describes a field whose value Help.isTrue judges, shown as the is() text when true and the not()
 * text otherwise.
 */
package shz.spring.translate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 是 或 否 转换
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IsOrNot {
    String is() default "是";
    String not() default "否";
    /**
     * 字段不为空时, 该字段的值只读.
     * 转换到该字段
     */
    String refField() default "";
}
