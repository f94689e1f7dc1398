/*
 * Doubly linked list node. Every link change takes one lock shared by every node, while next()
 * reads the volatile link without it. A self-linked sentinel acts as both head and tail, and
 * calling addPrev on it appends at the tail.
 */
package shz.core.node;

/**
 * 并发双向链表节点<br>
 * 一个节点可同时作为头尾哨兵(自环)，结构变更在同一把锁下进行
 */
public final class ConcurrentLDNode<E> {
    private static final Object LOCK = new Object();

    public final E val;
    private volatile ConcurrentLDNode<E> prev, next;

    private ConcurrentLDNode(E val) {
        this.val = val;
    }

    public static <E> ConcurrentLDNode<E> of(E val) {
        return new ConcurrentLDNode<>(val);
    }

    public ConcurrentLDNode<E> next() {
        return next;
    }

    public void next(ConcurrentLDNode<E> next) {
        synchronized (LOCK) {
            this.next = next;
        }
    }

    public void prev(ConcurrentLDNode<E> prev) {
        synchronized (LOCK) {
            this.prev = prev;
        }
    }

    /**
     * 将node插入到当前节点之前
     */
    public void addPrev(ConcurrentLDNode<E> node) {
        synchronized (LOCK) {
            node.prev = prev;
            node.next = this;
            // prev must already be set. On a fresh node it is null and this line throws
            // NullPointerException.
            prev.next = node;
            prev = node;
        }
    }

    /**
     * 从链表中移除当前节点，未链接的节点或单独的哨兵不变
     */
    public void poll() {
        synchronized (LOCK) {
            // A node with a null link, or a self-linked sentinel, is left as it is, so a second
            // poll does nothing.
            if (prev == null || next == null || prev == this) return;
            prev.next = next;
            next.prev = prev;
            prev = next = null;
        }
    }
}
