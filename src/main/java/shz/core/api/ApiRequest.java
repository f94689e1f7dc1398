/*
 * Type-level request settings, read at run time and inherited by subclasses. Every value, numbers
 * included, is a string so a placeholder can stand in for it.
 */
package shz.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求配置，各值可使用${...}占位符，url可含{字段名}路径变量
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ApiRequest {
    String url();

    String method() default "GET";

    String proxyHost() default "";

    /**
     * Empty by default, and kept as text until resolved and parsed.
     */
    String proxyPort() default "";

    String connectTimeoutMills() default "";

    String readTimeoutMills() default "";
}
