/*
 * Backs an Acceptor with three Redis lists per subclass: offer pushes onto the left of the main
 * list, and execute drains it from the right. With the default batch size of 1, each item is
 * parked in the fail list while its handler runs, and is popped back out only on success. With a
 * larger batch size, items are moved into a buffer list, which is handed over whole once it holds
 * a full batch. finishCallback flushes whatever is left in the buffer.
 */
package shz.spring.redis;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.NullHelp;
import shz.core.accept.Acceptor;
import shz.spring.BeanContainer;

/**
 * 消息接收者<br>
 * <p>redis实现</p>
 *
 */
public abstract class RedisAcceptor<T> extends Acceptor<T> {

    protected RedisTemplate<String, Object> template;

    protected final String redisKey;
    protected final String redisBufKey;
    protected final String redisFailKey;

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    protected RedisAcceptor(RedisTemplate<String, Object> template) {
        // The keys come only from the simple class name, so two subclasses with the same simple
        // name in different packages share the same lists.
        String key = Help.humpToUnderlineUpperCase(this.getClass().getSimpleName());
        this.redisKey = "LIST:" + key;
        this.redisBufKey = "LIST:BUF:" + key;
        this.redisFailKey = "LIST:FAIL:" + key;
        this.template = template;
    }

    protected RedisAcceptor() {
        String key = Help.humpToUnderlineUpperCase(this.getClass().getSimpleName());
        this.redisKey = "LIST:" + key;
        this.redisBufKey = "LIST:BUF:" + key;
        this.redisFailKey = "LIST:FAIL:" + key;
        // Here template is assigned only when BeanContainer runs this callback, and is null for
        // any call made before that.
        BeanContainer.set(v -> template = RedisCacheManager.getTemplate());
    }

    @Override
    protected boolean acceptable() {
        // A null size is treated as an empty list.
        Long size = template.opsForList().size(redisKey);
        return size != null && size > 0;
    }

    @Override
    protected void log(Throwable cause) {
        log.error(cause.getMessage(), cause);
    }

    @Override
    protected void execute() {
        int batchSize = batchSize();

        // Batch mode tops the buffer up to twice the batch size. Example: batchSize 10 with 3
        // items already buffered gives permits 17, so at most 17 items are moved.
        if (batchSize > 1) {
            Long bufSize = template.opsForList().size(redisBufKey);
            int existSize = bufSize == null ? 0 : bufSize.intValue();
            // 预取数量为批量大小的两倍，防止左移溢出
            int permits = (batchSize >= 1073741823 ? Integer.MAX_VALUE : batchSize << 1) - existSize;
            // Being a do-while, this moves one item even when permits is already zero or negative,
            // that is, when the buffer already holds twice the batch size.
            do {
                // RPOPLPUSH moves the item atomically, so it stays in Redis, in the buffer, until
                // a batch handler accepts it.
                T t = (T) template.opsForList().rightPopAndLeftPush(redisKey, redisBufKey);
                if (t == null) {
                    break;
                }
                existSize++;
            } while (--permits > 0);

            // A partial batch is left buffered until later calls fill it or finishCallback flushes
            // it.
            if (existSize >= batchSize) {
                this.consumerBuf();
            }
            return;
        }
        // The item is moved into the fail list before handling. If the handler returns false, the
        // item simply stays there.
        var t = (T) template.opsForList().rightPopAndLeftPush(redisKey, redisFailKey);
        if (t == null) {
            return;
        }
        if (this.execute(t)) {
            // A left pop removes the head of the fail list, which is where the item was just
            // pushed.
            if (template.opsForList().leftPop(redisFailKey) == null) {
                log.error("[RedisAcceptor] [移除失败] redisKey:{},data:{}", redisFailKey, t);
            }
        }
    }

    /**
     * Override with a value above 1 to switch execute to buffered batch mode.
     */
    protected int batchSize() {
        return 1;
    }

    private void consumerBuf() {
        // The range 0 to -1 reads the whole buffer. If the batch handler returns false, nothing is
        // deleted, and the same items are offered again later together with newer ones.
        List<T> ts = (List<T>) template.opsForList().range(redisBufKey, 0, -1);
        if (NullHelp.nonEmpty(ts) && this.execute(ts)) {
            if (Help.isFalse(template.delete(redisBufKey))) {
                log.error("[RedisAcceptor] [删除失败] redisKey:{},data:{}", redisBufKey, ts);
            }
        }
    }

    /**
     * The default returns true, so the item is removed from the fail list without any work being
     * done.
     */
    protected boolean execute(T t) {
        return true;
    }

    protected boolean execute(List<T> ts) {
        return true;
    }

    /**
     * A null item is rejected before touching Redis. LPUSH returns the new list length, so null or
     * 0 is treated as a failed push.
     */
    protected boolean offer(T t) {
        if (t == null) {
            return false;
        }
        Long n = template.opsForList().leftPush(redisKey, t);
        if (n == null || n == 0) {
            log.error("[RedisAcceptor] [推送失败] redisKey:{},data:{}", redisKey, t);
            return false;
        }
        return true;
    }

    /**
     * The non-short-circuit | makes every element get offered. The result is true if at least one
     * push succeeded, so [a, null, b] returns true.
     */
    protected boolean offer(Collection<T> dataset) {
        if (NullHelp.isEmpty(dataset)) {
            return false;
        }
        boolean n = false;
        for (var t : dataset) {
            n = n | offer(t);
        }
        return n;
    }

    @Override
    protected void finishCallback() {
        // Flushes regardless of batch size, even a buffer smaller than one batch. In single-item
        // mode the buffer stays empty, so nothing is handed over.
        this.consumerBuf();
    }
}
