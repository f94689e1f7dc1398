/*
 * Int-valued annotation for classes and methods, kept at run time so that reflection can read it.
 */
package shz.spring.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口权限，方法上标注时需要登录，值为0时只需登录，类上的值与方法上的值相加
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    int value();
}
