/*
 * Base for verification managers that keep codes in Redis as values with a TTL in seconds, read
 * them back as strings and delete them by code. The template comes from the constructor or, in the
 * no-arg form, from a callback registered with BeanContainer.
 */
package shz.spring.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.verify.AbstractVerifyManager;
import shz.core.verify.Verifiable;
import shz.spring.BeanContainer;

public abstract class RedisVerifyManager<T extends Verifiable> extends AbstractVerifyManager<T> {
    protected RedisTemplate<String, Object> template;

    protected RedisVerifyManager(RedisTemplate<String, Object> template) {
        this.template = template;
    }

    protected RedisVerifyManager() {
        BeanContainer.set(container -> this.template = RedisCacheManager.getTemplate());
    }

    protected final void put(String code, String content, int seconds) {
        template.opsForValue().set(code, content, seconds, TimeUnit.SECONDS);
    }

    protected final String get(String code) {
        return Help.toString(template.opsForValue().get(code));
    }

    protected final void delete(String code) {
        template.delete(code);
    }
}
