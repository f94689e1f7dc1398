/*
 * Serves as a Redis-backed cache manager that builds one RedisTemplate-based RedisService per
 * database index on demand, all sharing one client configuration worked out from RedisProperties.
 * Read operations load values by GetJco type, and after a read the manager writes the loaded
 * response back with an optional expiry. Write operations delete by DelJco type at once and, when
 * delaySeconds is positive, again later through a time wheel. Each pending delayed delete is also
 * stored in a Redis set in the default database, so the constructor can replay deletes left over
 * from a previous run. A sorted set and a hash track keys that were found null or may be null.
 */
package shz.spring.redis;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.cache.CacheManager;
import shz.core.cache.CacheParam;
import shz.core.cl.ClassLoaderHelp;
import shz.core.msg.ServerFailureMsg;
import shz.core.timewheel.BSTQueueSingleTimeWheel;
import shz.spring.BeanContainer;

/**
 * redis缓存管理器
 */
public class RedisCacheManager extends CacheManager {
	/**
	 * 服务列表，key：db，value：service
	 */
	protected final Map<Integer, RedisService> services = new ConcurrentHashMap<>();
	/** 实例化service相关配置 */
	protected final RedisProperties properties;
	/** 实例化service相关配置 */
	protected final JedisClientConfiguration clientConfiguration;
	/**
	 * 默认的服务，由配置项{@code spring.redis.database}决定
	 */
	protected final RedisService service;
	/**
	 * 延迟删除时间轮
	 */
	protected final BSTQueueSingleTimeWheel<RedisCacheParam> timeWheel;

	/**
	 * 使用redis配置构造缓存管理器
	 */
	public RedisCacheManager(RedisProperties properties) {
		this.properties = properties;
		JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
		// SSL is switched on either by the ssl flag or, further down, by a rediss URL; either one
		// is enough.
		if (properties.isSsl()) {
			builder.useSsl();
		}
		if (properties.getTimeout() != null) {
			Duration timeout = properties.getTimeout();
			// The single configured timeout is used for both read and connect timeouts.
			builder.readTimeout(timeout).connectTimeout(timeout);
		}
		if (NullHelp.nonBlank(properties.getClientName())) {
			builder.clientName(properties.getClientName());
		}
		// Pooling is set up only when the commons-pool2 config class can be loaded and Jedis
		// properties exist; otherwise the client is built without usePooling.
		Class<?> cls = ClassLoaderHelp.load("org.apache.commons.pool2.impl.GenericObjectPoolConfig", true, ClassLoaderHelp.get());
		if (cls != null) {
			RedisProperties.Jedis jedisProperties = properties.getJedis();
			if (jedisProperties != null) {
				// Values from spring.redis.jedis.pool override the defaults; null eviction or wait
				// durations keep the default values.
				JedisPoolConfig poolConfig = defaultPoolConfig();
				RedisProperties.Pool poolProperties = jedisProperties.getPool();
				if (poolProperties != null) {
					poolConfig.setMaxTotal(poolProperties.getMaxActive());
					poolConfig.setMaxIdle(poolProperties.getMaxIdle());
					poolConfig.setMinIdle(poolProperties.getMinIdle());
					if (poolProperties.getTimeBetweenEvictionRuns() != null) {
						poolConfig.setTimeBetweenEvictionRunsMillis(poolProperties.getTimeBetweenEvictionRuns().toMillis());
					}
					if (poolProperties.getMaxWait() != null) {
						poolConfig.setMaxWaitMillis(poolProperties.getMaxWait().toMillis());
					}
				}
				builder.usePooling().poolConfig(poolConfig);
			}
		}
		if (NullHelp.nonBlank(properties.getUrl())) {
			ConnectionInfo connectionInfo = this.parseUrl(properties.getUrl());
			if (connectionInfo.isUseSsl()) {
				builder.useSsl();
			}
		}
		clientConfiguration = builder.build();
		// The default service must exist before the time wheel and the startup replay below,
		// because both use its template.
		service = service(properties.getDatabase());
		//创建延迟删除时间轮
		timeWheel = new BSTQueueSingleTimeWheel<RedisCacheParam>() {
			@Override
			protected void execute(Iterator<RedisCacheParam> iterator) {
				// Each due entry is deleted once more in its own db, then its record is removed
				// from the pending set, which always lives in the default db.
				iterator.forEachRemaining(rcp -> {
					RedisCacheManager.this.delete(rcp);
					//延迟双删：移除待删除记录
					RedisCacheManager.this.service.template.opsForSet().remove(DELETE_CACHE, rcp);
				});
			}
		};
		//系统启动时候执行所有未执行的删除缓存
		Set<Object> deleteCache;
		// Replays delayed deletes still recorded from a previous run, so a restart inside the
		// delay window does not skip the second deletion.
		if (NullHelp.nonEmpty(deleteCache = service.template.opsForSet().members(DELETE_CACHE))) {
			deleteCache.forEach(rcp -> {
				delete((RedisCacheParam) rcp);
				service.template.opsForSet().remove(DELETE_CACHE, rcp);
			});
		}
	}

	/**
	 * 默认连接池配置
	 *
	 * @return pool config
	 */
	protected JedisPoolConfig defaultPoolConfig() {
		// Starting pool settings: at most 18 connections and 8 idle, borrowers block without a
		// time limit (-1), and idle connections are tested but not on borrow, create or return.
		JedisPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMinEvictableIdleTimeMillis(1800000L);
		poolConfig.setNumTestsPerEvictionRun(3);
		poolConfig.setBlockWhenExhausted(true);
		poolConfig.setFairness(false);
		poolConfig.setLifo(true);
		poolConfig.setMaxIdle(8);
		poolConfig.setMaxTotal(18);
		poolConfig.setMaxWaitMillis(-1L);
		poolConfig.setMinIdle(0);
		poolConfig.setSoftMinEvictableIdleTimeMillis(900000L);
		poolConfig.setTestOnBorrow(false);
		poolConfig.setTestOnCreate(false);
		poolConfig.setTestOnReturn(false);
		poolConfig.setTestWhileIdle(true);
		// A negative interval means no eviction thread runs unless the pool properties set
		// timeBetweenEvictionRuns.
		poolConfig.setTimeBetweenEvictionRunsMillis(-1L);
		poolConfig.setJmxEnabled(true);
		return poolConfig;
	}

	protected final ConnectionInfo parseUrl(String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			// Only the redis and rediss schemes are accepted here; any other scheme is reported as
			// an illegal url.
			ServerFailureMsg.requireNon(!"redis".equals(scheme) && !"rediss".equals(scheme), "非法url:%s", url);
			boolean useSsl = "rediss".equals(scheme);
			String password = null;
			// The password is the part of the user info after the first colon, e.g. "user:secret"
			// gives "secret"; user info without a colon is used whole as the password.
			if (uri.getUserInfo() != null) {
				password = uri.getUserInfo();
				int index = password.indexOf(':');
				if (index >= 0) {
					password = password.substring(index + 1);
				}
			}
			return new ConnectionInfo(uri, useSsl, password);
		} catch (URISyntaxException e) {
			throw PRException.of(e);
		}
	}

	/**
	 * Holds the pieces of a parsed connection URL; the host and port are read straight from the
	 * URI, so a URL with no port yields -1.
	 */
	protected static final class ConnectionInfo {
		private final URI uri;
		private final boolean useSsl;
		private final String password;

		ConnectionInfo(URI uri, boolean useSsl, String password) {
			this.uri = uri;
			this.useSsl = useSsl;
			this.password = password;
		}

		public boolean isUseSsl() {
			return this.useSsl;
		}

		public String getHostName() {
			return this.uri.getHost();
		}

		public int getPort() {
			return this.uri.getPort();
		}

		public String getPassword() {
			return this.password;
		}
	}

	/**
	 * key
	 */
	protected static final StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
	/**
	 * value
	 */
	protected static final GenericJackson2JsonRedisSerializer genericJackson2JsonRedisSerializer = new GenericJackson2JsonRedisSerializer();
	/**
	 * 空表名
	 */
	private static final String NULL_CACHE = "ZSET:NULL_CACHE";
	/**
	 * 可能为空表名
	 */
	private static final String POSSIBLE_CACHE = "HASH:POSSIBLE_CACHE";
	/**
	 * 延迟删除表名
	 */
	private static final String DELETE_CACHE = "SET:DELETE_CACHE";

	/**
	 * 返回value序列化器
	 */
	protected RedisSerializer<?> valueSerializer() {
		return genericJackson2JsonRedisSerializer;
	}

	/**
	 * 获取特定db的实例，注意：新创建后不会自动添加到bean容器中去<br>
	 * 如果db没有设置（db<0，默认是properties里面的db）
	 */
	public RedisService service(int db) {
		// A negative db, such as the -1 default of RedisCacheParam, falls back to
		// spring.redis.database.
		if (db < 0) {
			db = properties.getDatabase();
		}
		RedisService service = services.get(db);
		if (service == null) {
			// Double-checked creation: the map lookup runs again under the lock, so two threads
			// asking for a new db build only one factory and template.
			synchronized (this) {
				service = services.get(db);
				if (service == null) {
					RedisTemplate<String, Object> template = new RedisTemplate<String, Object>();
					RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
					//地址
					if (NullHelp.nonBlank(properties.getUrl())) {
						ConnectionInfo connectionInfo = parseUrl(properties.getUrl());
						config.setHostName(connectionInfo.getHostName());
						config.setPort(connectionInfo.getPort());
						config.setPassword(RedisPassword.of(connectionInfo.getPassword()));
					} else {
						config.setHostName(properties.getHost());
						config.setPort(properties.getPort());
						config.setPassword(RedisPassword.of(properties.getPassword()));
					}
					//db
					config.setDatabase(db);
					JedisConnectionFactory factory = new JedisConnectionFactory(config, clientConfiguration);
					// The factory and the template must both be initialised by hand with
					// afterPropertiesSet because they are created outside the Spring container.
					factory.afterPropertiesSet();
					template.setConnectionFactory(factory);
					//key alg：key序列化器
					template.setStringSerializer(stringRedisSerializer);
					template.setKeySerializer(stringRedisSerializer);
					template.setValueSerializer(valueSerializer());
					//hash key alg：hash key 序列化器
					template.setHashKeySerializer(stringRedisSerializer);
					template.setHashValueSerializer(valueSerializer());
					template.afterPropertiesSet();
					services.put(db, service = new RedisService(template));
				}
			}
		}
		return service;
	}

	/**
	 * 获取默认service服务
	 *
	 * @return service，一直不变
	 */
	public final RedisService service() {
		return service;
	}

	//****************************************操作

	public static RedisService getService(int db) {
		// Returns null instead of failing when no RedisCacheManager bean is registered; the
		// getTemplate variants pass that null on.
		RedisCacheManager redisCacheManager = BeanContainer.get(RedisCacheManager.class);
		return redisCacheManager == null ? null : redisCacheManager.service(db);
	}

	public static RedisService getService() {
		RedisCacheManager redisCacheManager = BeanContainer.get(RedisCacheManager.class);
		return redisCacheManager == null ? null : redisCacheManager.service;
	}

	public static RedisTemplate<String, Object> getTemplate(int db) {
		RedisService service = getService(db);
		return service == null ? null : service.template;
	}

	public static RedisTemplate<String, Object> getTemplate() {
		RedisService service = getService();
		return service == null ? null : service.template;
	}

	/**
	 * 延迟删除缓存时间（秒）
	 */
	protected int delaySeconds() {
		// The default of zero turns the delayed second deletion off; subclasses return a positive
		// number of seconds to turn it on.
		return 0;
	}

	/**
	 * 是否是get类型参数
	 */
	protected final boolean isGet(CacheParam param) {
		return param.getOperate() instanceof GetJco;
	}

	/**
	 * 如果key仍存活在{@link RedisCacheParam#nullKeySeconds}秒内则不执行，正在处理的key，请不要重复执行！！！ <br>
	 *
	 * @return 是否已经存在
	 */
	@Override
	protected final boolean isNull(CacheParam param) {
		RedisCacheParam rcp = (RedisCacheParam) param;
		RedisTemplate<String, Object> template = service(rcp.db).template;
		// Null markers older than nullKeySeconds are purged first, e.g. nullKeySeconds 60 at time
		// 1,000,000 ms removes scores up to 940,000.
		double max = System.currentTimeMillis() - rcp.getNullKeySeconds() * 1000L;
		//删除过时的key
		template.opsForZSet().removeRangeByScore(NULL_CACHE, 0, max);
		//如果未处理
		try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(NULL_CACHE, ScanOptions.NONE)) {
			String key = getNullKey(rcp);
			while (cursor.hasNext()) {
				Object value = cursor.next().getValue();
				if ((value != null) && key.equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取null cache对应的key
	 */
	protected final String getNullKey(RedisCacheParam rcp) {
		// With a hash key the marker is key plus colon plus hash key, e.g. "user" and "7" give
		// "user:7"; without one it is the plain key.
		return NullHelp.nonBlank(rcp.hashKey) ? rcp.getKey() + ":" + rcp.hashKey : rcp.getKey();
	}

	/**
	 * 获取缓存值
	 */
	protected final Object get(CacheParam param) {
		RedisCacheParam rcp = (RedisCacheParam) param;
		RedisTemplate<String, Object> template = service(rcp.db).template;
		Object response = null;
		//get，重复判断已经剔除
		switch ((GetJco) param.getOperate()) {
			case GET:
				response = template.opsForValue().get(rcp.getKey());
				break;
			case HGET:
				response = template.opsForHash().get(rcp.getKey(), rcp.hashKey);
				break;
			case LRANGE:
				response = template.opsForList().range(rcp.getKey(), 0, -1);
				break;
			case SMEMBERS:
				response = template.opsForSet().members(rcp.getKey());
				break;
		}
		return response;
	}

	@Override
	protected boolean notMatch(CacheParam param) {
		return false;
	}

	@Override
	protected final long ttlMillis(CacheParam param) {
		RedisCacheParam rcp = (RedisCacheParam) param;
		// Looks up the TTL through the service for the param's db, using the param's key.
		return service(rcp.db).ttlMills(param.getKey());
	}

	@Override
	protected final void refresh(CacheParam param) {
		RedisCacheParam rcp = (RedisCacheParam) param;
		service(rcp.db).template.expire(rcp.getKey(), rcp.getTime(), rcp.getUnit());
	}

	/**
	 * 设置可能为空的reids cache的key
	 */
	@Override
	protected final boolean setPossibleNull(CacheParam param) {
		RedisCacheParam rcp = (RedisCacheParam) param;
		// The hash field value 0 is only a placeholder; the result is true only when this call
		// added the field, so concurrent callers get at most one true per key.
		return service(rcp.db).template.opsForHash().putIfAbsent(POSSIBLE_CACHE, getNullKey(rcp), 0);
	}

	/**
	 * 设置为空的reids cache的key
	 */
	protected final void setNull(CacheParam param) {
		RedisCacheParam rcp = (RedisCacheParam) param;
		// The current time is used as the score so that isNull can later purge markers by age.
		service(rcp.db).template.opsForZSet().add(NULL_CACHE, getNullKey(rcp), System.currentTimeMillis());
	}

	/**
	 * 移除可能为空的reids cache的key
	 */
	protected final void removePossibleNull(CacheParam param) {
		RedisCacheParam rcp = (RedisCacheParam) param;
		service(rcp.db).template.opsForHash().delete(POSSIBLE_CACHE, getNullKey(rcp));
	}

	@Override
	protected final void after(CacheParam param, Object response) {
		if (isGet(param)) {
			// Empty or null responses are not written back, so a miss is never cached as a value
			// here.
			if (NullHelp.isEmpty(response)) {
				return;
			}
			RedisCacheParam rcp = (RedisCacheParam) param;
			RedisTemplate<String, Object> template = service(rcp.db).template;
			//get，重复判断已经剔除
			switch ((GetJco) rcp.getOperate()) {
				case GET:
					template.opsForValue().set(rcp.getKey(), response);
					break;
				case HGET:
					template.opsForHash().put(rcp.getKey(), rcp.hashKey, response);
					break;
				case LRANGE:
					// The old list or set is deleted first so the loaded collection replaces the
					// contents instead of being appended to them.
					template.delete(rcp.getKey());
					template.opsForList().rightPushAll(rcp.getKey(), (Collection<Object>) response);
					break;
				case SMEMBERS:
					template.delete(rcp.getKey());
					template.opsForSet().add(rcp.getKey(), ((Collection<Object>) response).parallelStream().toArray());
					break;
				default:
					return;
			}
			//缓存时间
			if (rcp.getTime() > 0) {
				template.expire(rcp.getKey(), rcp.getTime(), rcp.getUnit());
			}
		} else {
			RedisCacheParam rcp = (RedisCacheParam) param;
			{
				//本服删除
				delete(rcp);
			}
			//过会删除
			int delaySeconds = delaySeconds();
			if (delaySeconds > 0) {
				// The pending record is written before the time wheel entry so that a restart
				// before the delay ends still replays the delete.
				service.template.opsForSet().add(DELETE_CACHE, rcp);
				timeWheel.push(delaySeconds, rcp);
			}
		}
	}

	/**
	 * 执行删除
	 */
	private void delete(RedisCacheParam rcp) {
		RedisTemplate<String, Object> template = service(rcp.db).template;
		// Only DEL and HDEL delete anything; any other DelJco returns before the pattern-based
		// deletion of keys.
		switch ((DelJco) rcp.getOperate()) {
			case DEL:
				template.delete(rcp.getKey());
				break;
			case HDEL:
				template.opsForHash().delete(rcp.getKey(), rcp.hashKey);
				break;
			default:
				return;
		}
		//删除all
		if (NullHelp.nonEmpty(rcp.getKeys())) {
			service(rcp.db).delByRegex(rcp.getKeys());
		}
	}
}
