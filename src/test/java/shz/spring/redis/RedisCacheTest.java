/*
 * Checks the annotation-driven Redis cache against a live Redis from the Spring Boot test context.
 * Repo methods marked GetRedisCache run their body once per key and then return the stored value,
 * and DelRedisCache methods remove a key, a hash field or every key matching a pattern. Repo.calls
 * counts body runs, so the assertions can tell a cache hit from a miss. Before each test the rc:
 * keys and the bookkeeping keys ZSET:NULL_CACHE and SET:DELETE_CACHE are removed, along with the
 * database-2 key. Later tests cover the delayed second delete and a FastJson2 value serializer
 * that keeps the class.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.cache.CacheKey;
import shz.core.cache.HashKey;
import shz.spring.TestApplication;

@SpringBootTest(classes = TestApplication.class)
class RedisCacheTest {
    static class Repo {
        /**
         * One counter is shared by every method, so the numbers the tests assert are running
         * totals across calls.
         */
        int calls;

        @GetRedisCache(key = "rc:get")
        String get(@CacheKey String id) {
            // Pre-increment makes the first call for "a" return "a1"; a second call that still
            // returns "a1" shows the body did not run again.
            return id + ++calls;
        }

        @GetRedisCache(key = "rc:hash", operate = GetJco.HGET)
        String hget(@HashKey String field) {
            return field + ++calls;
        }

        @GetRedisCache(key = "rc:list", operate = GetJco.LRANGE)
        List<String> list() {
            calls++;
            return List.of("a", "b", "c");
        }

        @GetRedisCache(key = "rc:set", operate = GetJco.SMEMBERS)
        Set<String> set() {
            calls++;
            return Set.of("a", "b");
        }

        @GetRedisCache(key = "rc:timed", time = 5, unit = TimeUnit.SECONDS, db = 2)
        String timed() {
            return "t" + ++calls;
        }

        @GetRedisCache(key = "rc:nil")
        String nil() {
            calls++;
            return null;
        }

        @DelRedisCache(key = "rc:get")
        void del(@CacheKey String id) {
        }

        @DelRedisCache(key = "rc:hash", operate = DelJco.HDEL)
        void hdel(@HashKey String field) {
        }

        @DelRedisCache(keys = "rc:*")
        void delAll() {
        }
    }

    static class Bean {
        public String name;
        public int age;
    }

    @Autowired
    RedisProperties properties;
    @Autowired
    RedisService service;
    RedisTemplate<String, Object> template;
    final Repo repo = new Repo();

    /**
     * The pattern delete runs through the default service, so rc:timed, stored in database 2, is
     * removed through that database's own service.
     */
    @BeforeEach
    void clean() {
        template = service.template();
        service.delByRegex("rc:*", "ZSET:NULL_CACHE", "SET:DELETE_CACHE");
        RedisCacheManager.getService(2).del("rc:timed");
    }

    @Test
    void getOperationsReturnWhatTheBodyReturned() {
        assertEquals("a1", repo.get("a"));
        assertEquals("a1", repo.get("a"));
        // calls is 1 after get, so the first hget returns "f2", and the stored hash field holds
        // that value.
        assertEquals("f2", repo.hget("f"));
        assertEquals("f2", repo.hget("f"));
        assertEquals("f2", template.opsForHash().get("rc:hash", "f"));
        assertEquals(List.of("a", "b", "c"), repo.list());
        assertEquals(List.of("a", "b", "c"), repo.list());
        assertEquals(Set.of("a", "b"), repo.set());
        assertEquals(Set.of("a", "b"), Set.copyOf(repo.set()));
        // Bodies ran once each for get, hget, list and set: 4 in total, despite eight calls.
        assertEquals(4, repo.calls);

        // calls goes from 4 to 5, giving "t5"; the entry lands in database 2 with a TTL of at most
        // 5 seconds and is absent from the default database.
        assertEquals("t5", repo.timed());
        assertEquals("t5", repo.timed());
        Long ttl = RedisCacheManager.getTemplate(2).getExpire("rc:timed");
        assertTrue(ttl > 0 && ttl <= 5, "ttl " + ttl);
        assertFalse(template.hasKey("rc:timed"));

        assertNull(repo.nil());
        assertNull(repo.nil());
        // Two nil calls raise calls only from 5 to 6, so the null result is served the second
        // time, and rc:nil is recorded in ZSET:NULL_CACHE.
        assertEquals(6, repo.calls);
        assertNotNull(template.opsForZSet().score("ZSET:NULL_CACHE", "rc:nil"));
    }

    @Test
    void deleteOperations() {
        repo.get("a");
        repo.hget("f");
        repo.hget("g");
        repo.del("a");
        // The cache key is the annotation key plus the CacheKey argument, rc:get:a, and del
        // removes exactly that key.
        assertFalse(template.hasKey("rc:get:a"));
        repo.hdel("f");
        // HDEL removes only field f, so field g stays in rc:hash.
        assertEquals(Set.of("g"), template.opsForHash().keys("rc:hash"));
        repo.list();
        repo.delAll();
        // The pattern delete also removes rc:list, which no other delete here touched.
        assertEquals(Set.of(), service.scanKeys("rc:*"));
    }

    @Test
    void delayedDoubleDelete() throws InterruptedException {
        // A one-second delay lets the test write a stale value after the first delete and watch
        // the second delete remove it.
        RedisCacheManager delayed = new RedisCacheManager(properties) {
            @Override
            protected int delaySeconds() {
                return 1;
            }
        };
        RedisCacheParam param = new RedisCacheParam();
        param.setOperate(DelJco.DEL);
        param.setKey("rc:get:a");
        // The no-op consumer leaves only the manager's own work, which is to record the param in
        // SET:DELETE_CACHE.
        delayed.execute(param, unused -> {
        });
        assertEquals(1, template.opsForSet().size("SET:DELETE_CACHE"));
        service.set("rc:get:a", "stale");
        // 1400 ms is the 1-second delay plus a 400 ms margin, after which the key and the recorded
        // entry must both be gone.
        Thread.sleep(1400);
        assertFalse(template.hasKey("rc:get:a"));
        assertEquals(0, template.opsForSet().size("SET:DELETE_CACHE"));

        // a new manager deletes what the set still holds
        template.opsForSet().add("SET:DELETE_CACHE", param);
        service.set("rc:get:a", "stale");
        // The constructor alone must handle the leftover entry, because the check on the next line
        // runs with no wait.
        new RedisCacheManager(properties);
        assertFalse(template.hasKey("rc:get:a"));
    }

    @Test
    void fastJson2SerializerKeepsTheClass() {
        // Database 3 keeps this serializer's values apart from the other tests.
        RedisProperties db3 = new RedisProperties();
        db3.setDatabase(3);
        RedisService fast = new RedisCacheManager(db3) {
            @Override
            protected GenericFastJson2RedisSerializer valueSerializer() {
                return new GenericFastJson2RedisSerializer();
            }
        }.service();
        Bean bean = new Bean();
        bean.name = "n";
        bean.age = 3;
        fast.set("rc:bean", bean);
        // The cast works only if the stored JSON carries Bean's class name.
        Bean read = (Bean) fast.template().opsForValue().get("rc:bean");
        assertEquals("n", read.name);
        assertEquals(3, read.age);
        // JDK的基本类型(如Map)按原类型读回，其中的值亦然
        Map<String, Object> map = new HashMap<>();
        map.put("n", 5L);
        map.put("item", bean);
        fast.set("rc:bean", map);
        Map<?, ?> readMap = (Map<?, ?>) fast.template().opsForValue().get("rc:bean");
        assertEquals("n", ((Bean) readMap.get("item")).name);
        // The Long keeps its type rather than being read back as an Integer.
        assertEquals(5L, readMap.get("n"));
        // 应用包以外的类型不按类名读回
        fast.set("rc:bean", db3);
        assertFalse(fast.template().opsForValue().get("rc:bean") instanceof RedisProperties);
        fast.del("rc:bean");
    }
}
