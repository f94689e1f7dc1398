/*
 * Runs a method through a cache whose storage a subclass supplies through the abstract hooks. When
 * isGet is false the method always runs and after handles the result. Otherwise a cached value is
 * returned when present. On a miss, only the caller for which setPossibleNull returns true loads;
 * the others poll until a value appears, a null marker is set or the timeout passes. The loader
 * marks empty results with setNull and releases its claim in finally.
 */
package shz.core.cache;

import java.util.function.Consumer;
import java.util.function.Supplier;

import shz.core.NullHelp;

/**
 * 缓存管理：获取时先读缓存，未命中时只有一个调用者加载，其余等待；删除时先执行方法再删除
 */
public abstract class CacheManager {

    protected abstract boolean isGet(CacheParam param);

    /** key是否处于null返回值缓存期内 **/
    protected abstract boolean isNull(CacheParam param);

    protected abstract Object get(CacheParam param);

    /** key一定不存在 **/
    protected abstract boolean notMatch(CacheParam param);

    protected abstract long ttlMillis(CacheParam param);

    protected abstract void refresh(CacheParam param);

    /** 抢占加载权，成功返回true **/
    protected abstract boolean setPossibleNull(CacheParam param);

    protected abstract void setNull(CacheParam param);

    protected abstract void removePossibleNull(CacheParam param);

    protected abstract void after(CacheParam param, Object response);

    @SuppressWarnings("unchecked")
    public <T> T execute(CacheParam param, Supplier<T> supplier) {
        if (!isGet(param)) {
            T response = supplier.get();
            after(param, response);
            return response;
        }
        // A key known not to exist, or one whose last load came back empty within the null-key
        // period, returns null without running the method.
        if (notMatch(param) || isNull(param)) return null;
        Object cached = cached(param);
        if (cached != null) return (T) cached;

        // False means another caller holds the load; true makes this caller the loader.
        if (!setPossibleNull(param)) {
            // 其他调用者正在加载，等待其结果
            long deadline = System.currentTimeMillis() + param.getTimeoutMillis();
            // Polls every 10 ms. The loop also ends when the loader records an empty result, and
            // on timeout it returns null, so waiters never run the method themselves.
            while ((cached = cached(param)) == null && !isNull(param) && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Stops waiting at once, with the interrupt flag set again, and returns what
                    // was last read.
                    break;
                }
            }
            return (T) cached;
        }
        try {
            T response = supplier.get();
            // Empty means null or empty text, collection, map or array, as NullHelp defines it.
            // setNull lets later callers return early through isNull.
            if (NullHelp.isEmpty(response)) setNull(param);
            after(param, response);
            return response;
        } finally {
            // Releases the load claim even when the method throws, so a later call can claim it
            // again.
            removePossibleNull(param);
        }
    }

    /**
     * Wraps a void action as a supplier returning null. Because null is empty, a get-type call
     * records a null key after each run.
     */
    public void execute(CacheParam param, Consumer<Void> consumer) {
        execute(param, () -> {
            consumer.accept(null);
            return null;
        });
    }

    private Object cached(CacheParam param) {
        Object value = get(param);
        if (NullHelp.isEmpty(value)) return null;
        // A time of 0 means no expiry, so the TTL check applies only to expiring entries. A TTL of
        // 0 or less counts as a miss, and one below ttlRefreshMillis triggers refresh before the
        // value is returned.
        if (param.getTime() > 0) {
            long ttl = ttlMillis(param);
            if (ttl <= 0) return null;
            if (ttl < param.getTtlRefreshMillis()) refresh(param);
        }
        return value;
    }
}
