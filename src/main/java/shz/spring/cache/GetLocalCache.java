package shz.spring.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 本地缓存
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface GetLocalCache {
    /** 缓存时间，默认值(0) **/
    long time() default 0;
    /** 缓存时间单位，默认值(MILLISECONDS) **/
    TimeUnit unit() default TimeUnit.MILLISECONDS;
    /** 超时时间(ms)，默认值(2000) **/
    long timeoutMillis() default 2000;
    /** null返回值key缓存时间(s)，默认值(120) **/
    int nullKeySeconds() default 120;
    /** 缓存过期时间少于ttlRefreshMillis时自动刷新缓存，默认值(0=不刷新) **/
    long ttlRefreshMillis() default 0;
    /** 缓存key，使用CacheKey.keys及HashKey.keys的key(keys)方式产生 **/
    String key();
}
