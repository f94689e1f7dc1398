package shz.spring.cache;

import shz.core.cache.CacheOperate;

/**
 * 本地缓存操作类型
 */
public enum LocalCacheOperate implements CacheOperate {
    /** 获取缓存 **/
    GET,
    /** 删除缓存 **/
    DEL
}
