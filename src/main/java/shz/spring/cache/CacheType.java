package shz.spring.cache;

/**
 * 本地缓存数据结构
 */
public enum CacheType {
    /** 普通Map结构 **/
    MAP,
    /** LRU-最近最少使用 **/
    LRU,
    /** LFU-使用频率最低 **/
    LFU
}
