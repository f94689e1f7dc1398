/*
 * Collects a stream into an ArrayList presized to initialCapacity, which avoids growth copies when
 * the element count is known.
 */
package shz.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * List收集
 */
public final class ToList {
    private ToList() {
    }

    public static <T> List<T> explicitCollect(Stream<T> stream, int initialCapacity) {
        return stream.collect(Collectors.toCollection(() -> new ArrayList<>(initialCapacity)));
    }
}
