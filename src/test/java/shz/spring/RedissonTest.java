/*
 * Builds contexts from the auto-configuration plus a single-server Redisson Config bean. Checks
 * that a RedissonClient appears only when spring.redis.redisson.enabled is true, then uses it for
 * a bucket round trip.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class RedissonTest {
    @Test
    void redissonClientOnlyWhenEnabled() {
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(SpringAutoConfiguration.class))
                .withBean(Config.class, () -> {
                    Config config = new Config();
                    config.useSingleServer().setAddress("redis://localhost:6379");
                    return config;
                });
        runner.run(context -> assertTrue(context.getBeansOfType(RedissonClient.class).isEmpty()));
        // withPropertyValues returns a new runner, so the first run above saw no such property.
        runner.withPropertyValues("spring.redis.redisson.enabled=true").run(context -> {
            RedissonClient client = context.getBean(RedissonClient.class);
            client.getBucket("test:redisson").set("v");
            assertEquals("v", client.getBucket("test:redisson").get());
        });
    }
}
