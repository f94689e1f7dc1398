/*
 * Extends the generic cache parameter with a target database index and an optional hash field, so
 * RedisCacheManager can address a Redis hash entry rather than a whole key.
 */
package shz.spring.redis;

import java.util.Arrays;

import shz.core.cache.CacheParam;

/**
 * redis缓存参数
 */
public class RedisCacheParam extends CacheParam {
	/**
	 * 操作的数据库，默认{@code -1}使用spring.redis.database的配置
	 */
	protected int db = -1;
	/**
	 * 哈希redis的key，用户缓存java bean之类的
	 */
	protected String hashKey;

	public int getDb() {
		return db;
	}

	public void setDb(int db) {
		this.db = db;
	}

	public String getHashKey() {
		return hashKey;
	}

	public void setHashKey(String hashKey) {
		this.hashKey = hashKey;
	}

	@Override
	public String toString() {
		// Includes the inherited operate, time, expiry and key fields so a logged param shows the
		// full request.
		return "RedisCacheParam{" +
				"db=" + db +
				", hashKey='" + hashKey + '\'' +
				", operate=" + operate +
				", time=" + time +
				", unit=" + unit +
				", timeoutMillis=" + timeoutMillis +
				", nullKeySeconds=" + nullKeySeconds +
				", ttlRefreshMillis=" + ttlRefreshMillis +
				", key='" + key + '\'' +
				", keys=" + Arrays.toString(keys) +
				'}';
	}
}
