/*
 * Hands out integer ids from a local pool that is refilled by reserving a block of batchSize
 * numbers through INCRBY on a shared Redis counter, so several instances can draw from one
 * sequence. Any part of a reserved block still unused at shutdown is lost. Constructors without a
 * template wait for the bean context and then take the default template from RedisCacheManager.
 */
package shz.spring.redis;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.id.IdProducer;
import shz.core.msg.ServerFailureMsg;
import shz.spring.BeanContainer;

/**
 * redis的自增id，批量生成，每次系统启动都会丢失一批id，id为整型<br>
 * <b>保证缓存整个项目存在{@code STRING:REDIS_INT_ID}字段，且不要使用该字段</b> <br>
 *
 */
public class RedisIntIdProducer implements IdProducer<Integer, Object> {
	/**
	 * redis数据源
	 */
	private RedisTemplate<String, Object> template;
	/**
	 * 自增id key
	 */
	private final String key = "STRING:REDIS_INT_ID";
	/**
	 * 每批数量
	 */
	private final int batchSize;
	/**
	 * id池
	 */
	private final int[] pool;
	/**
	 * 当前下标
	 */
	private final AtomicInteger currentIdx = new AtomicInteger();
	/**
	 * 上次插入批次最大值
	 */
	private int lastBatchMaxValue;

	/**
	 * 初始化<br>
	 * 每批次1024个id<br>
	 *
	 * @param template redis源
	 */
	public RedisIntIdProducer(RedisTemplate<String, Object> template) {
		this(1024, template);
	}

	/**
	 * 初始化<br>
	 *
	 * @param batchSize 每批次id数量
	 * @param template  redis源
	 */
	public RedisIntIdProducer(int batchSize, RedisTemplate<String, Object> template) {
		this.batchSize = batchSize;
		pool = new int[batchSize];
		this.template = template;
		init();
	}

	/**
	 * 使用默认redis源初始化，每批次1024个id<br>
	 */
	public RedisIntIdProducer() {
		this(1024);
	}

	/**
	 * 初始化<br>
	 *
	 * @param batchSize 每批次id数量
	 */
	public RedisIntIdProducer(int batchSize) {
		this.batchSize = batchSize;
		pool = new int[batchSize];
		// Template lookup and init are deferred to the BeanContainer callback because the
		// RedisCacheManager bean may not exist yet at construction time.
		BeanContainer.set(context -> {
			this.template = RedisCacheManager.getTemplate();
			init();
		});
	}

	private void init() {
		Object oldValue = this.template.opsForValue().get(key);
		// Seeds the counter with initialValue only when the key is absent, so an existing sequence
		// is kept across restarts.
		if (oldValue == null) {
			int initialValue = initialValue();
			this.template.opsForValue().set(key, initialValue);
			lastBatchMaxValue = initialValue;
		} else {
			lastBatchMaxValue = Integer.parseInt(oldValue.toString());
		}
	}

	/**
	 * 初始值
	 *
	 * @return 初始值
	 */
	protected int initialValue() {
		return 10000;
	}

	@Override
	public final synchronized Integer next() {
		if (currentIdx.get() <= 0) {
			synchronized (this) {
				//重复判断
				if (currentIdx.get() <= 0) {
					Long increment = template.opsForValue().increment(key, batchSize);
					ServerFailureMsg.requireNon(increment == null, "redis自增id失败");
					//以redis中的值为准同步本地批次(其他实例可能已自增)
					lastBatchMaxValue = (int) (increment - batchSize);
					currentIdx.set(batchSize);
					for (int i = 0; i < batchSize; i++) {
						pool[i] = ++lastBatchMaxValue;
					}
				}
			}
		}
		// The index rises as the counter falls: with 1024 left it reads pool[0], with 1 left
		// pool[1023], and after that the counter is 0 and the next call refills.
		return this.pool[batchSize - this.currentIdx.getAndDecrement()];
	}

	/**
	 * 不支持解析，返回null
	 */
	@Override
	public final Object analyze(Integer integer) {
		return null;
	}
}
