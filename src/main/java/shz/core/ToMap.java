/*
 * Map builders. The instance side chains put calls on an untyped HashMap and casts it on build.
 * explicitCollect fills a HashMap or LinkedHashMap from a stream, presized to the larger of the
 * two capacities.
 */
package shz.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Map构建及收集
 */
public final class ToMap {
    private final Map<Object, Object> map;

    private ToMap(int initialCapacity) {
        map = new HashMap<>(initialCapacity);
    }

    public static ToMap get(int initialCapacity) {
        return new ToMap(initialCapacity);
    }

    public ToMap put(Object key, Object value) {
        map.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> build() {
        // Unchecked cast: entries are not checked against K and V, so a wrong type only fails
        // where a value is read.
        return (Map<K, V>) map;
    }

    /**
     * @param linked 是否保持顺序
     */
    public static <T, K, V> Map<K, V> explicitCollect(Stream<T> stream, Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends V> valueMapper, int initialCapacity, int minCapacity, boolean linked) {
        int capacity = Math.max(initialCapacity, minCapacity);
        Map<K, V> map = linked ? new LinkedHashMap<>(capacity) : new HashMap<>(capacity);
        // Unlike Collectors.toMap, a duplicate key keeps the last value and null values are
        // allowed.
        stream.forEach(t -> map.put(keyMapper.apply(t), valueMapper.apply(t)));
        return map;
    }
}
