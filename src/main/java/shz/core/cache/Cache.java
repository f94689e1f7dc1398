/*
 * Key-value cache with a per-entry lifetime in milliseconds; implementations decide how entries
 * are stored.
 */
package shz.core.cache;

import java.util.Set;
import java.util.function.Predicate;

/**
 * 缓存
 */
public interface Cache<K, V> {
    V get(K key);

    void put(K key, V val, long expireMills);

    /**
     * 不过期
     */
    default void put(K key, V val) {
        // Long.MAX_VALUE >> 1 ms, roughly 146 million years, stands for no expiry.
        put(key, val, Long.MAX_VALUE >> 1);
    }

    int size();

    Set<K> keys();

    Set<K> keys(Predicate<K> predicate);

    void delete(K key);

    default void delete(Set<K> keys) {
        keys.forEach(this::delete);
    }

    void delete(Predicate<K> predicate);

    long ttlMillis(K key);

    void clear();
}
