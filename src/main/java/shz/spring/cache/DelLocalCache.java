package shz.spring.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 删除本地缓存
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface DelLocalCache {
    /** 缓存key，使用CacheKey.keys及HashKey.keys的key(keys)方式产生 **/
    String key();
    /** 需要删除的key前缀 **/
    String[] keys() default {};
}
