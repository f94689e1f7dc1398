/*
 * Keeps up to a fixed number of keyed values, each held through a soft or weak reference from
 * getReference with an absolute expiry, and orders keys in a linked list from least to most
 * recently used. The map holds the entries and the list holds only keys. get and put unlink a hit
 * and relink it before the tail, and put evicts from the head when full. get and put are
 * synchronized, so their list moves do not interleave. Enqueued, cleared or expired entries are
 * dropped only when get, put, size or ttlMillis touches them.
 */
package shz.spring.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import shz.core.ToSet;
import shz.core.node.ConcurrentLDNode;

/**
 * 软引用、弱引用支持<br/>
 * LRU(Least Recently Used)是基于访问先后顺序的一种框架，把所有缓存数据想象成一个双向链表<br/>
 * 无论是更新缓存还是访问缓存都会将刚刚更新的缓存数据或刚刚访问的缓存数据追加至链表的尾部<br/>
 * 最终，靠近链表的头部的节点的缓存数据是最近一段时间最少使用的记录，也就是最近最少使用的记录<br/>
 */
final class LruCache<K, V> extends LocalCache<K, V> {
	/**
	 * Entry limit checked only when a new key arrives: with capacity 2 holding a then b, putting c
	 * evicts a first.
	 */
	private final int capacity;
	/**
	 * Each Node's list node carries the key, so eviction from the list can find and remove the
	 * matching map entry.
	 */
	private final ConcurrentHashMap<K, Node<K, V>> cache;
	/* Head<->n1<->n2<->n3<->...<->Tail
	 * poll offer
	 * */
	private final ConcurrentLDNode<K> head, tail;

	private static final class Node<K, V> {
		private final ConcurrentLDNode<K> node;
		private Reference<V> ref;
		/**
		 * Absolute expiry in epoch milliseconds: a lifetime of 60000 stored at time T becomes T +
		 * 60000.
		 */
		private long expireTimestamp;

		Node(K key, Reference<V> ref, long expireMills) {
			this.node = ConcurrentLDNode.of(key);
			this.ref = ref;
			this.expireTimestamp = expireMills + System.currentTimeMillis();
		}
	}

	public LruCache(int capacity, RefType refType, ReferenceQueue<? super V> queue) {
		super(refType, queue);
		this.capacity = capacity;
		this.cache = new ConcurrentHashMap<>(capacity);
		// head and tail are one sentinel node with a null key, linked to itself, so the list is
		// circular and is empty when head.next() is the sentinel.
		head = tail = ConcurrentLDNode.of(null);
		head.next(tail);
		tail.prev(head);
	}

	public LruCache(int capacity, RefType refType) {
		this(capacity, refType, null);
	}

	public LruCache(int capacity) {
		this(capacity, RefType.SOFT);
	}

	@Override
	public synchronized V get(K key) {
		Node<K, V> node = cache.get(key);
		if (node == null) return null;
		/* poll(1个操作)
		 * offer(2个操作)
		 * */
		poll(node.node);
		// A hit needs a reference not yet enqueued and an unexpired stamp, and only then is
		// relinked as most recent; the referent itself can still come back null after collection.
		if (node.ref != null && !node.ref.isEnqueued() && node.expireTimestamp > System.currentTimeMillis()) {
			offer(node.node);
			return node.ref.get();
		}
		cache.remove(key);
		return null;
	}

	/**
	 * 链表中移除
	 * */
	private K poll(ConcurrentLDNode<K> node) {
		node.poll();
		return node.val;
	}

	/**
	 * 追加至链表末端
	 */
	private void offer(ConcurrentLDNode<K> node) {
		tail.addPrev(node);
	}

	@Override
	public synchronized void put(K key, V val, long expireMills) {
		Node<K, V> node = cache.get(key);
		if (node == null) {
			// 超出容量时从链表头部淘汰
			K k;
			// Stops when the map drops below capacity or the next node is the sentinel, whose null
			// key ends the loop.
			while (cache.size() >= capacity && (k = poll(head.next())) != null)
				cache.remove(k);
			node = cache.computeIfAbsent(key, t -> new Node<>(key, getReference(val), expireMills));
		}
		/* poll(1个操作)
		 * offer(2个操作)
		 * */
		poll(node.node);
		// A live entry gets its reference and expiry replaced in place; otherwise the dead entry
		// is dropped and put runs again, which then takes the absent-key branch.
		if (node.ref != null && !node.ref.isEnqueued()) {
			node.ref = getReference(val);
			node.expireTimestamp = expireMills + System.currentTimeMillis();
			offer(node.node);
			return;
		}
		cache.remove(key);
		put(key, val, expireMills);
	}

	public boolean containsKey(K key) {
		return cache.containsKey(key);
	}

	@Override
	public int size() {
		/* 此过程需删除不可达的键值对 */
		int size = 0;
		for (Map.Entry<K, Node<K, V>> kv : cache.entrySet()) {
			Node<K, V> node = kv.getValue();
			// Counts only entries whose referent is still reachable; the rest are unlinked and
			// removed during the loop, which ConcurrentHashMap iteration permits.
			if (node.ref != null && node.ref.get() != null) size++;
			else {
				/* poll(1个操作) */
				poll(node.node);
				cache.remove(kv.getKey());
			}
		}
		return size;
	}

	@Override
	public Set<K> keys() {
		// size() is passed as the expected count, and calling it also purges dead entries.
		return ToSet.explicitCollect(cache.keySet().stream(), size());
	}

	@Override
	public Set<K> keys(Predicate<K> predicate) {
		return ToSet.explicitCollect(cache.keySet()
				.stream()
				.filter(predicate), size(), 1, false);
	}

	@Override
	public void delete(K key) {
		Node<K, V> node = cache.get(key);
		if (node == null) return;
		/* poll(1个操作) */
		poll(node.node);
		if (node.ref != null) //insure reference has been clear
			node.ref.clear();
		cache.remove(key);
	}

	@Override
	public void delete(Predicate<K> predicate) {
		Node<K, V> node;
		for (Map.Entry<K, Node<K, V>> entry : cache.entrySet()) {
			K key = entry.getKey();
			if (!predicate.test(key)) continue;
			node = entry.getValue();
			if (node == null) continue;
			/* poll(1个操作) */
			poll(node.node);
			if (node.ref != null) //insure reference has been clear
				node.ref.clear();
			cache.remove(key);
		}
	}

	@Override
	public long ttlMillis(K key) {
		Node<K, V> node = cache.get(key);
		if (node == null) return 0L;
		if (node.ref != null && !node.ref.isEnqueued())
			return Math.max(0L, node.expireTimestamp - System.currentTimeMillis());
		poll(node.node);
		cache.remove(key);
		return 0L;
	}

	@Override
	public void clear() {
		cache.forEach((key, node) -> {
			if (node == null) return;
			/* poll(1个操作) */
			poll(node.node);
			if (node.ref != null) //insure reference has been clear
				node.ref.clear();
		});
		cache.clear();
		// Relinks the sentinel to itself so the list reads as empty again.
		head.next(tail);
		tail.prev(head);
	}
}
