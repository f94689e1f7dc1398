/*
 * Verifies that the auto-configuration provides the Redis service, the cache manager and the
 * redisTemplate bean. It checks that a value written through the service reads back through its
 * template, and that BeanContainer answers from this context.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.annotation.DirtiesContext;

import shz.spring.redis.RedisCacheManager;
import shz.spring.redis.RedisService;

/** a fresh context, so that BeanContainer serves this one */
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
@SpringBootTest(classes = TestApplication.class)
class AutoConfigurationTest {
    @Autowired
    ApplicationContext context;

    @Test
    void redisBeansAndBeanContainer() {
        RedisService service = context.getBean(RedisService.class);
        assertNotNull(context.getBean(RedisCacheManager.class));
        assertNotNull(context.getBean("redisTemplate", RedisTemplate.class));
        service.set("test:auto", "value");
        assertEquals("value", service.template().opsForValue().get("test:auto"));
        // RedisCacheManager's static accessor returns the same service bean.
        assertSame(service, RedisCacheManager.getService());

        assertSame(service, BeanContainer.get(RedisService.class));
        // String is not a bean, so the supplier's value is returned.
        assertEquals("fallback", BeanContainer.get(String.class, () -> "fallback"));
        // test.base resolves to /base, so the expression becomes /base/x; a null expression yields
        // null.
        assertEquals("/base/x", BeanContainer.getExpressionProperty("${test.base}/x"));
        assertNull(BeanContainer.getExpressionProperty(null));
        AtomicReference<ApplicationContext> ran = new AtomicReference<>();
        // With the context already refreshed, set runs the callback immediately, as the next
        // assertion shows.
        BeanContainer.set(ran::set);
        assertSame(context, ran.get());
    }
}
