package shz.core.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 缓存key参数，keys为空时使用参数本身，否则使用参数的各个属性
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface CacheKey {
    /** 参数的属性名 **/
    String[] keys() default {};
}
