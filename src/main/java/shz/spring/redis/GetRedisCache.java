package shz.spring.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Redis缓存
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface GetRedisCache {
    //       ---------------value------------------

    /** @see CacheKey */
    long time() default 0;

    /** @see CacheKey */
    TimeUnit unit() default TimeUnit.MILLISECONDS;

    /** @see CacheKey */
    long timeoutMillis() default 2000;

    /** @see CacheKey */
    int nullKeySeconds() default 120;

    /** @see CacheKey */
    long ttlRefreshMillis() default 0;

//       ---------------key------------------

    /** @see CacheKey */
    String key() default "";

    /** 数据库索引 */
    int db() default -1;

    /** 操作类型 */
    GetJco operate() default GetJco.GET;
}
