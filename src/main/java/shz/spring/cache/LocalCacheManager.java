/*
 * Holds one process-wide local cache plus bookkeeping for keys whose loader returned nothing, and
 * implements the hooks declared by CacheManager for GET and DEL operations. All state is static,
 * so constructing any instance, subclasses included, replaces the cache, Bloom filter and time
 * wheel for every caller; getInstance lazily fetches or creates one shared instance. GET results
 * are stored in after(); DEL removes the exact key and every key starting with a listed prefix,
 * and can repeat that after delaySeconds() through the time wheel. Subclasses may supply a Bloom
 * filter and a delay.
 */
package shz.spring.cache;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.function.Predicate;

import shz.core.NullHelp;
import shz.core.cache.CacheManager;
import shz.core.cache.CacheParam;
import shz.core.structure.BloomFilter;
import shz.core.timewheel.BSTQueueSingleTimeWheel;
import shz.core.tuple.Tuple2;
import shz.spring.BeanContainer;

/**
 * 缓存服务
 */
public class LocalCacheManager extends CacheManager {
    /** 本地缓存 **/
    protected static LocalCache<String, Object> cache;
    /** 布隆过滤-快速判断key是否存在(不存在一定不存在，存在可能存在) **/
    protected static BloomFilter bloomFilter;
    /** null返回值key **/
    protected static ConcurrentSkipListMap<String, Long> nullKeys = new ConcurrentSkipListMap<>(Comparator.comparing(Function.identity()));
    /** 可能的null返回值key **/
    protected static Set<String> possibleNullKeys = ConcurrentHashMap.newKeySet(128);
    /** 时间轮-删除key缓存 **/
    protected static BSTQueueSingleTimeWheel<Tuple2<String, String[]>> timeWheel;

    /**
     * A null cacheType fails the switch with NullPointerException; capacity and refType go to the
     * chosen implementation unchanged.
     */
    public LocalCacheManager(CacheType cacheType, RefType refType, int capacity) {
        switch (cacheType) {
            case MAP:
                cache = new MapCache<>(capacity, refType);
                break;
            case LRU:
                cache = new LruCache<>(capacity, refType);
                break;
            case LFU:
                cache = new LfuCache<>(capacity, refType);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // Called during construction, so an override cannot rely on subclass fields being
        // initialized yet.
        bloomFilter = bloomFilter();

        timeWheel = new BSTQueueSingleTimeWheel<Tuple2<String, String[]>>() {
            @Override
            protected void execute(Iterator<Tuple2<String, String[]>> iterator) {
                // Each due entry repeats the delete of its key and prefixes.
                iterator.forEachRemaining(tuple2 -> LocalCacheManager.delete(tuple2._1, tuple2._2));
            }
        };
    }

    /**
     * 创建布隆过滤器
     */
    protected BloomFilter bloomFilter() {
        // Returning null disables the filter, so notMatch is then always false.
        return null;
    }

    static void delete(String key, String[] keys) {
        cache.delete(key);

        // Example: key user:1 with prefixes {user:list} removes user:1 and every key beginning
        // with user:list.
        if (NullHelp.nonEmpty(keys))
            cache.delete(k -> {
                for (String pre : keys)
                    if (k.startsWith(pre)) return true;

                return false;
            });
    }

    /**
     * 延迟删除缓存(s)
     */
    protected int delaySeconds() {
        // Zero or negative means each delete happens only once, immediately.
        return 0;
    }

    public LocalCacheManager() {
        this(CacheType.MAP, RefType.SOFT, 128);
    }

    private volatile static LocalCacheManager instance;
    public static LocalCacheManager getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // threads that skip the lock.
        if (instance==null) synchronized (LocalCacheManager.class) {
            if (instance==null) instance = BeanContainer.get(LocalCacheManager.class, LocalCacheManager::new);
        }

        return instance;
    }

    public static int size() {
        return cache.size();
    }

    public static Set<String> keys() {
        return cache.keys();
    }

    public static Set<String> keys(Predicate<String> predicate) {
        return cache.keys(predicate);
    }

    public static void delete(String key) {
        cache.delete(key);
    }

    public static void delete(Set<String> keys) {
        cache.delete(keys);
    }

    public static void delete(Predicate<String> predicate) {
        cache.delete(predicate);
    }

    public static void clear() {
        cache.clear();
    }

    @Override
    protected final boolean isGet(CacheParam param) {
        return param.getOperate()==LocalCacheOperate.GET;
    }

    @Override
    protected final boolean isNull(CacheParam param) {
        if (NullHelp.isEmpty(nullKeys)) return false;

        // Example: nullKeySeconds 120 and now 1,000,000 give max 880,000, so marks older than that
        // are stale; this call's window is applied to every entry purged below.
        long max = System.currentTimeMillis() - param.getNullKeySeconds() * 1000L;
        Map.Entry<String, Long> firstEntry;
        Long time;
        // Only the leading run of stale or null-timed entries is removed, since the map is ordered
        // by key, not by time.
        while (!nullKeys.isEmpty() && (firstEntry=nullKeys.firstEntry())!=null && ((time=firstEntry.getValue())==null || time<max))
            nullKeys.pollFirstEntry();
        if (NullHelp.isEmpty(nullKeys)) return false;

        // nullKeys按key排序，过期判断需看当前key自身的时间
        Long keyTime = nullKeys.get(param.getKey());
        return keyTime!=null && keyTime>=max;
    }

    @Override
    protected final Object get(CacheParam param) {
        return cache.get(param.getKey());
    }

    @Override
    protected final boolean notMatch(CacheParam param) {
        // Only a present filter that reports the key absent counts as a miss.
        return bloomFilter!=null && !bloomFilter.exists(param.getKey());
    }

    @Override
    protected final long ttlMillis(CacheParam param) {
        return cache.ttlMillis(param.getKey());
    }

    @Override
    protected final void refresh(CacheParam param) {
        String key = param.getKey();
        Object value = cache.get(key);
        // A value already gone is not restored; an existing one is stored again with a new expiry
        // from time and unit.
        if (value!=null) cache.put(key, value, param.getUnit().toMillis(param.getTime()));
    }

    @Override
    protected final boolean setPossibleNull(CacheParam param) {
        if (possibleNullKeys.contains(param.getKey())) return false;

        synchronized (this) {
            // Checked again under the lock so that, of concurrent callers for one key, only the
            // one that adds it gets true.
            if (possibleNullKeys.contains(param.getKey())) return false;

            possibleNullKeys.add(param.getKey());
            return true;
        }
    }

    @Override
    protected final void setNull(CacheParam param) {
        // This timestamp is what isNull compares against the window.
        nullKeys.put(param.getKey(), System.currentTimeMillis());
    }

    @Override
    protected final void removePossibleNull(CacheParam param) {
        possibleNullKeys.remove(param.getKey());
    }

    @Override
    protected final void after(CacheParam param, Object response) {
        if (isGet(param)) {
            // Empty results are not cached.
            if (NullHelp.isEmpty(response)) return;

            // A positive time becomes millis through the unit; otherwise the two-argument put is
            // used.
            if (param.getTime()>0) cache.put(param.getKey(), response, param.getUnit().toMillis(param.getTime()));
            else cache.put(param.getKey(), response);
        } else {
            delete(param.getKey(), param.getKeys());

            int delaySeconds = delaySeconds();
            // Schedules a second delete of the same key and prefixes after the delay.
            if (delaySeconds>0) timeWheel.push(delaySeconds, Tuple2.apply(param.getKey(), param.getKeys()));
        }
    }
}
