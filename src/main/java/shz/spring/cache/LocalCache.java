/*
 * Base for local caches that keep values behind soft or weak references, optionally registered
 * with a reference queue.
 */
package shz.spring.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import shz.core.cache.Cache;

/**
 * 本地缓存
 */
abstract class LocalCache<K, V> implements Cache<K, V> {
    private final RefType refType;
    protected ReferenceQueue<? super V> queue;

    protected LocalCache(RefType refType, ReferenceQueue<? super V> queue) {
        this.refType = refType;
        this.queue = queue;
    }

    protected final Reference<V> getReference(V val) {
        // Any refType but WEAK, null included, gives a SoftReference; with a null queue the
        // reference is never enqueued.
        return refType==RefType.WEAK ? new WeakReference<>(val, queue) : new SoftReference<>(val, queue);
    }
}
