package shz.spring.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Key删除
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface DelRedisCache {
    /** @see CacheKey */
    String key() default "";

    /** 数据库索引 */
    int db() default -1;

    /** 操作类型 */
    DelJco operate() default DelJco.DEL;

    /** 哈希表key */
    String[] keys() default {};
}
