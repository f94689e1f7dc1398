package shz.spring.redis;

import shz.core.cache.CacheOperate;

/**
 * Redis,{@link GetRedisCache#operate()}
 *
 */
public enum GetJco implements CacheOperate {
    /** key值获取(get) */
    GET,
    /** Hash数据结构中key:field的field值获取(hget) */
    HGET,
    /** 获取start至end区间的成员(lrange) */
    LRANGE,
    /** 获取set集合所有成员(smembers) */
    SMEMBERS
}
