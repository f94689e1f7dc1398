package shz.spring.cache;

/**
 * 缓存的引用类型
 */
public enum RefType {
	/**
	 * {@link java.lang.ref.SoftReference}
	 */
	SOFT,
	/**
	 * {@link java.lang.ref.WeakReference}
	 */
	WEAK
}
