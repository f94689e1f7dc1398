package shz.spring.redis;

import shz.core.cache.CacheOperate;

/**
 * Redis 操作DEL HDEL
 *
 */
public enum DelJco implements CacheOperate {
    /** key删除(del) */
    DEL,
    /** 哈希表删除指定field(hdel) */
    HDEL
}
