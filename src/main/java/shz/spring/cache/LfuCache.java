/*
 * Keeps values in a map from key to a node that holds a soft or weak reference, an absolute expiry
 * time and a use count. Each node's key is also linked into a list for its current count, and
 * those lists sit in a skip list ordered by count. Every get or put moves the key from its old
 * count's list to the tail of the next count's list. When a new key arrives and the map already
 * holds capacity entries, keys are evicted from the head of the lowest-count list. Entries whose
 * reference was enqueued, cleared or expired are dropped when get, put, size or ttlMillis reaches
 * them.
 */
package shz.spring.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import shz.core.ToSet;
import shz.core.node.ConcurrentLDNode;

/**
 * Lfu本地缓存
 */
final class LfuCache<K, V> extends LocalCache<K, V> {
    /**
     * Checked only when a key not yet present is put; overwriting an existing key never evicts.
     */
    private final int capacity;
    private final ConcurrentHashMap<K, Node<K, V>> cache;
    /**
     * Maps a use count to the list of keys now at that count; the comparator puts the lowest count
     * first, so firstKey() names the bucket to evict from.
     */
    private final ConcurrentSkipListMap<Integer, HT<K>> times;

    /**
     * expireTimestamp is absolute epoch millis; times starts at 0 and is 1 after the first put,
     * because put increments before linking.
     */
    private final static class Node<K, V> {
        private final ConcurrentLDNode<K> node;
        private Reference<V> ref;
        private long expireTimestamp;
        private final AtomicInteger times;

        private Node(K key, Reference<V> ref, long expireMills) {
            this.node = ConcurrentLDNode.of(key);
            this.ref = ref;
            this.expireTimestamp = expireMills + System.currentTimeMillis();
            this.times = new AtomicInteger();
        }
    }

    private static class HT<K> {
        private final ConcurrentLDNode<K> head;
        private final ConcurrentLDNode<K> tail;

        private HT() {
            this.head = this.tail = ConcurrentLDNode.of(null);
            head.next(tail);
            tail.prev(head);
        }
    }

    public LfuCache(int capacity, RefType refType, ReferenceQueue<? super V> queue) {
        super(refType, queue);
        this.capacity = capacity;
        this.cache = new ConcurrentHashMap<>(capacity);
        this.times = new ConcurrentSkipListMap<>(Comparator.comparingInt(t -> t));
    }

    public LfuCache(int capacity, RefType refType) {
        this(capacity, refType, null);
    }

    public LfuCache(int capacity) {
        this(capacity, RefType.SOFT);
    }

    public synchronized V get(K key) {
        Node<K, V> node = cache.get(key);
        if (node==null) return null;
        // getAndIncrement returns the old count, which names the list the node sits in; the new
        // count is read back for offer, so a key at count 2 leaves list 2 and joins list 3.
        int useTimes = node.times.getAndIncrement();
        poll(useTimes, node.node);
        // The node is already detached here, so an enqueued or expired entry just leaves the map
        // and is never relinked.
        if (node.ref==null || node.ref.isEnqueued() || node.expireTimestamp <= System.currentTimeMillis()) {
            cache.remove(key);
            return null;
        }

        offer(node.times.get(), node.node);
        return node.ref.get();
    }

    private K poll(int useTimes, ConcurrentLDNode<K> node) {
        node.poll();

        HT<K> ht = times.get(useTimes);
        // An emptied count list is removed so firstKey() never names a bucket with nothing to
        // evict.
        if (ht!=null && ht.head.next()==ht.tail) times.remove(useTimes);

        return node.val;
    }

    private void offer(int useTimes, ConcurrentLDNode<K> node) {
        // Appends before the tail sentinel, creating the count's list on first use.
        times.computeIfAbsent(useTimes, k -> new HT<>())
             .tail.addPrev(node);
    }

    public synchronized void put(K key, V val, long expireMills) {
        Node<K, V> node = cache.get(key);
        if (node == null) {
            K k;
            // poll() returns null once no count list is left, which ends the loop even if the map
            // is still full; with capacity 0 every linked key is evicted before each new insert.
            while (cache.size() >= capacity && (k = poll())!=null)
                cache.remove(k);

            node = cache.computeIfAbsent(key, t -> new Node<>(key, getReference(val), expireMills));
        }

        int useTimes = node.times.getAndIncrement();
        poll(useTimes, node.node);
        // A collected reference cannot be refreshed in place, so the entry is dropped and put
        // recurses through the new-key path to build a fresh node.
        if (node.ref==null || node.ref.isEnqueued()) {
            cache.remove(key);
            put(key, val, expireMills);
            return;
        }

        node.ref = getReference(val);
        node.expireTimestamp = expireMills + System.currentTimeMillis();

        offer(node.times.get(), node.node);
    }

    /**
     * Reports map presence only; expiry and collected references are not checked.
     */
    public boolean containsKey(K key) {
        return cache.containsKey(key);
    }

    private K poll() {
        Integer firstKey;
        try {
            // firstKey() throws on an empty map, so the exception means nothing is left to evict.
            firstKey = times.firstKey();
        } catch (NoSuchElementException ignored) {
            return null;
        }

        return poll(firstKey, times.get(firstKey).head.next());
    }

    public int size() {
        int size = 0;
        Map.Entry<K, Node<K, V>> kv;
        Node<K, V> node;
        for (Iterator<Map.Entry<K, Node<K, V>>> iterator = cache.entrySet().iterator(); iterator.hasNext();) {
            node = (kv = iterator.next()).getValue();
            // Unlike get, this tests whether the referent is gone rather than enqueued, and
            // ignores expiry; ConcurrentHashMap allows the removal during iteration.
            if (node.ref==null || node.ref.get()==null) {
                poll(node.times.get(), node.node);
                cache.remove(kv.getKey());
            } else {
                size++;
            }
        }
        return size;
    }

    public Set<K> keys() {
        // size() supplies the count and also purges entries whose values were collected.
        return ToSet.explicitCollect(cache.keySet().stream(), size());
    }

    public Set<K> keys(Predicate<K> predicate) {
        return ToSet.explicitCollect(cache.keySet().stream().filter(predicate), size(), 1, false);
    }

    public void delete(K key) {
        Node<K, V> node = cache.get(key);
        // Absent keys are ignored; clearing the reference drops the cache's hold on the value.
        if (node==null) return;
        poll(node.times.get(), node.node);
        if (node.ref!=null) node.ref.clear();
        cache.remove(key);
    }

    public void delete(Predicate<K> predicate) {
        K key;
        Node<K, V> node;
        for (Map.Entry<K, LfuCache.Node<K, V>> entry : cache.entrySet())
            if (predicate.test(key=entry.getKey()))
                if ((node=entry.getValue())!=null) {
                    poll(node.times.get(), node.node);
                    if (node.ref!=null) node.ref.clear();
                    cache.remove(key);
                }
    }

    public long ttlMillis(K key) {
        Node<K, V> node = cache.get(key);
        if (node==null) return 0L;
        // Only a missing or enqueued reference counts as gone here; an entry past its expiry stays
        // and reports 0.
        if (node.ref==null || node.ref.isEnqueued()) {
            int useTimes = node.times.getAndIncrement();
            poll(useTimes, node.node);
            cache.remove(key);
            return 0L;
        }

        // Clamped so an expired entry reports 0, never a negative number.
        return Math.max(0L, node.expireTimestamp - System.currentTimeMillis());
    }

    public void clear() {
        cache.forEach((key, node) -> {
            if (node==null) return;
            poll(node.times.get(), node.node);
            if (node.ref!=null) node.ref.clear();
        });
        // Both maps are emptied after unlinking, so key map and count lists start empty together.
        cache.clear();
        times.clear();
    }
}
