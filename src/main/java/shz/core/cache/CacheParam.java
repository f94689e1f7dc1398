/*
 * Settings for one cached call, passed to every CacheManager hook. Defaults are a 2000 ms wait
 * timeout, a 120 s null-key period, millisecond units and time 0 for no expiry.
 */
package shz.core.cache;

import java.util.concurrent.TimeUnit;

/**
 * 缓存参数，默认值与注解的默认值一致
 */
public class CacheParam {
	/** 操作类型 **/
	protected CacheOperate operate;
	/** 缓存时间，0不过期 **/
	protected long time;
	/** 缓存时间单位 **/
	protected TimeUnit unit = TimeUnit.MILLISECONDS;
	/** 等待其他调用者加载的超时时间(ms) **/
	protected long timeoutMillis = 2000;
	/** null返回值key缓存时间(s) **/
	protected int nullKeySeconds = 120;
	/** 缓存过期时间少于ttlRefreshMillis时自动刷新缓存 **/
	protected long ttlRefreshMillis;
	/** 缓存key **/
	protected String key;
	/** 需要删除的key前缀(模式) **/
	protected String[] keys;

	public CacheOperate getOperate() {
		return operate;
	}

	public void setOperate(CacheOperate operate) {
		this.operate = operate;
	}

	/**
	 * Read together with unit elsewhere; CacheManager itself only tests whether it is above 0.
	 */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	public void setUnit(TimeUnit unit) {
		this.unit = unit;
	}

	/**
	 * Bounds how long CacheManager polls for another caller's load before returning null.
	 */
	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	public void setTimeoutMillis(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public int getNullKeySeconds() {
		return nullKeySeconds;
	}

	public void setNullKeySeconds(int nullKeySeconds) {
		this.nullKeySeconds = nullKeySeconds;
	}

	/**
	 * With the default 0 no refresh ever happens, since cached() has already treated a TTL of 0 or
	 * less as a miss.
	 */
	public long getTtlRefreshMillis() {
		return ttlRefreshMillis;
	}

	public void setTtlRefreshMillis(long ttlRefreshMillis) {
		this.ttlRefreshMillis = ttlRefreshMillis;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String[] getKeys() {
		return keys;
	}

	/**
	 * Varargs lets callers pass patterns directly; the array is stored as given.
	 */
	public void setKeys(String... keys) {
		this.keys = keys;
	}
}
