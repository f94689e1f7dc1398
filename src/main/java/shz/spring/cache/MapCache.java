/*
 * Provides the same cache operations with no ordering or eviction: each key maps to a soft or weak
 * reference plus an absolute expiry stamp in a ConcurrentHashMap. Entries leave only through
 * delete, clear, or the checks in get, size and ttlMillis that drop dead or expired ones. No
 * method is synchronized, so each step relies on the map's own per-call atomicity.
 */
package shz.spring.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import shz.core.ToSet;

final class MapCache<K, V> extends LocalCache<K, V> {
	private final ConcurrentHashMap<K, Node<V>> cache;

	private static final class Node<V> {
		private final Reference<V> ref;
		private final long expireTimestamp;

		Node(Reference<V> ref, long expireMills) {
			this.ref = ref;
			this.expireTimestamp = expireMills + System.currentTimeMillis();
		}
	}

	public MapCache(int capacity, RefType refType, ReferenceQueue<? super V> queue) {
		super(refType, queue);
		// capacity only sizes the map initially; nothing limits how many entries it holds.
		cache = new ConcurrentHashMap<>(capacity);
	}

	public MapCache(int capacity, RefType refType) {
		this(capacity, refType, null);
	}

	public MapCache(int capacity) {
		this(capacity, RefType.SOFT);
	}

	@Override
	public V get(K key) {
		Node<V> node = cache.get(key);
		if (node == null) return null;
		// Returns the referent only while the reference is not enqueued and the stamp is in the
		// future; any other state removes the entry.
		if (node.ref != null && !node.ref.isEnqueued() && node.expireTimestamp > System.currentTimeMillis()) return node.ref.get();
		cache.remove(key);
		return null;
	}

	@Override
	public void put(K key, V val, long expireMills) {
		// Always replaces the node, so a repeat put resets expiry: putting with 5000 at time T
		// expires at T + 5000 whatever the earlier stamp was.
		cache.put(key, new Node<>(getReference(val), expireMills));
	}

	public boolean containsKey(K key) {
		return cache.containsKey(key);
	}

	@Override
	public int size() {
		int size = 0;
		for (Map.Entry<K, Node<V>> kv : cache.entrySet()) {
			Node<V> node = kv.getValue();
			// Entries whose referent has been collected are removed while counting, so the result
			// covers live values only.
			if (node.ref != null && node.ref.get() != null) size++;
			else cache.remove(kv.getKey());
		}
		return size;
	}

	@Override
	public Set<K> keys() {
		return ToSet.explicitCollect(cache.keySet()
				.stream(), size());
	}

	@Override
	public Set<K> keys(Predicate<K> predicate) {
		return ToSet.explicitCollect(cache.keySet()
				.stream()
				.filter(predicate), size(), 1, false);
	}

	@Override
	public void delete(K key) {
		Node<V> node = cache.get(key);
		if (node == null) return;
		if (node.ref != null) //insure reference has been clear
			node.ref.clear();
		cache.remove(key);
	}

	@Override
	public void delete(Predicate<K> predicate) {
		Node<V> node;
		for (Map.Entry<K, Node<V>> entry : cache.entrySet()) {
			K key = entry.getKey();
			if (!predicate.test(key)) continue;
			node = entry.getValue();
			if (node == null) continue;
			if (node.ref != null) //insure reference has been clear
				node.ref.clear();
			cache.remove(key);
		}
	}

	@Override
	public long ttlMillis(K key) {
		Node<V> node = cache.get(key);
		if (node == null) return 0L;
		// Remaining milliseconds, clamped to 0 once the stamp has passed; an enqueued reference
		// removes the entry and also gives 0.
		if (node.ref != null && !node.ref.isEnqueued()) return Math.max(0L, node.expireTimestamp - System.currentTimeMillis());
		cache.remove(key);
		return 0L;
	}

	@Override
	public void clear() {
		cache.forEach((key, node) -> {
			if (node == null) return;
			if (node.ref != null) //insure reference has been clear
				node.ref.clear();
		});
		cache.clear();
	}
}
