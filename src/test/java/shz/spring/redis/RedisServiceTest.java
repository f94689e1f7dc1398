/*
 * Checks RedisService's wrappers for SET options, TTL, deletes, scans, bits and set adds against
 * the test context's Redis. All keys use the rs: prefix, cleared before each test so results do
 * not depend on earlier runs.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import shz.spring.TestApplication;

@SpringBootTest(classes = TestApplication.class)
class RedisServiceTest {
    @Autowired
    RedisService s;
    RedisTemplate<String, Object> t;

    @BeforeEach
    void clean() {
        t = s.template();
        s.delByRegex("rs:*");
    }

    @Test
    void setFamilyAndTtl() {
        // XX needs the key to exist and NX needs it absent, so with an empty key the first fails
        // and the next succeeds.
        assertFalse(s.setXx("rs:k", "v"));
        assertTrue(s.setNx("rs:k", "v"));
        assertFalse(s.setNx("rs:k", "w"));
        assertTrue(s.setXx("rs:k", "w"));
        assertEquals("w", t.opsForValue().get("rs:k"));
        // -1 means the key exists with no expiry; -2 further down means the key is missing.
        assertEquals(-1, s.ttlMills("rs:k"));
        assertTrue(s.setXxEx("rs:k", "x", 10));
        assertTrue(s.ttlMills("rs:k") > 9000);
        // The PX variant takes milliseconds, so after it the TTL is at most 500.
        assertTrue(s.setXxPx("rs:k", "y", 500));
        assertTrue(s.ttlMills("rs:k") <= 500);
        assertFalse(s.setNxEx("rs:k", "z", 10));
        assertTrue(s.setNxPx("rs:n", "z", 800));
        assertTrue(s.setEx("rs:e", "e", 10) && s.setPx("rs:p", "p", 10000) && s.set("rs:s", "s"));
        assertEquals(-2, s.ttlMills("rs:none"));
        assertEquals("e", t.opsForValue().get("rs:e"));
    }

    @Test
    void deleteAndScanKeys() {
        s.set("rs:a:1", 1);
        s.set("rs:a:2", 2);
        s.set("rs:b:1", 3);
        s.set("rs:c", 4);
        assertEquals(Set.of("rs:a:1", "rs:a:2"), s.scanKeys("rs:a:*"));
        assertEquals(2L, s.delByRegex("rs:a:*"));
        assertEquals(1L, s.del("rs:b:1"));
        assertEquals(0L, s.del("rs:b:1"));
        s.set("rs:d", 5);
        // Only the two existing keys count, so deleting three names returns 2.
        assertEquals(2L, s.del("rs:c", "rs:d", "rs:none"));
        assertEquals(0L, s.delByRegex("rs:*"));
    }

    @Test
    void scansStopWhenTheConsumerSays() {
        for (int i = 0; i < 5; i++) {
            t.opsForHash().put("rs:h", "f" + i, i);
            t.opsForSet().add("rs:set", i);
            t.opsForZSet().add("rs:z", "m" + i, i);
        }
        List<Object> seen = new ArrayList<>();
        // A scan stops once the consumer returns true: add is always true, so the hash scan stops
        // at size 2.
        s.hScan("rs:h", (k, v) -> seen.add(k) && seen.size() == 2);
        assertEquals(2, seen.size());
        // Always false, so all 5 set members are seen: 2 + 5 = 7.
        s.sScan("rs:set", v -> seen.add(v) && false);
        assertEquals(7, seen.size());
        // Scores are at least 0, so the first member stops the scan: 7 + 1 = 8.
        s.zScan("rs:z", (score, v) -> seen.add(v) && score >= 0);
        assertEquals(8, seen.size());

        // Members m0 and m1 have scores 0 and 1, below 2, so two are removed.
        assertEquals(2L, s.zRemove("rs:z", (score, v) -> score < 2));
        assertTrue(s.zExist("rs:z", (score, v) -> "m4".equals(v), 2));
        assertEquals(2L, t.opsForZSet().size("rs:z"));
        assertFalse(s.zExist("rs:z", (score, v) -> "m2".equals(v), 0));
    }

    @Test
    void bitsAndSetAddIfAbsent() {
        // setBit returns the previous bit, which is false on a new key.
        assertFalse(s.setBit("rs:bits", 7, true));
        assertTrue(s.getBit("rs:bits", 7));
        assertFalse(s.getBit("rs:bits", 6));

        // True only when the member was newly added.
        assertTrue(s.sAddIfAbsent("rs:members", "a"));
        assertFalse(s.sAddIfAbsent("rs:members", "a"));
        assertTrue(s.sAddIfAbsent("rs:members", "b"));
        assertEquals(2L, t.opsForSet().size("rs:members"));
    }
}
