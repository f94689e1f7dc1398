package shz.core.cache;

/**
 * 缓存操作类型标记
 */
public interface CacheOperate {
}
