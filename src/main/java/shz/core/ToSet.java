/*
 * Set factories. explicitCollect presizes a HashSet or LinkedHashSet to the larger of
 * initialCapacity and minCapacity. The single-capacity overload passes 0 and false, giving an
 * unordered set sized to initialCapacity.
 */
package shz.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Set收集
 */
public final class ToSet {
    private ToSet() {
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        // Duplicate values collapse to one, and the returned set is mutable.
        return new HashSet<>(Arrays.asList(values));
    }

    public static <T> Set<T> collect(Stream<T> stream) {
        // Collectors.toSet guarantees no particular set type or mutability.
        return stream.collect(Collectors.toSet());
    }

    public static <T> Set<T> explicitCollect(Stream<T> stream, int initialCapacity) {
        return explicitCollect(stream, initialCapacity, 0, false);
    }

    /**
     * @param linked 是否保持顺序
     */
    public static <T> Set<T> explicitCollect(Stream<T> stream, int initialCapacity, int minCapacity, boolean linked) {
        int capacity = Math.max(initialCapacity, minCapacity);
        return stream.collect(Collectors.toCollection(() -> linked ? new LinkedHashSet<>(capacity) : new HashSet<>(capacity)));
    }
}
