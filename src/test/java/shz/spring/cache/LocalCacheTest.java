/*
 * Tests local caching through Repo, whose returned strings carry a call counter that shows whether
 * the body actually ran. Each test builds the LocalCacheManager it needs, which then serves later
 * Repo calls, and a fresh default manager is built after every test. The LocalCache
 * implementations are also tested directly and under concurrent load.
 */
package shz.spring.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import shz.core.cache.CacheKey;
import shz.core.cache.CacheParam;
import shz.core.structure.BloomFilter;

class LocalCacheTest {
    static class Repo {
        int calls;

        @GetLocalCache(key = "user")
        String get(@CacheKey String id) {
            return id + ++calls;
        }

        @DelLocalCache(key = "user")
        void del(@CacheKey String id) {
        }

        /**
         * Expected to remove every entry under user, leaving no keys.
         */
        @DelLocalCache(key = "none", keys = "user")
        void delAll() {
        }

        /**
         * Expected to expire within the 200 ms the test waits.
         */
        @GetLocalCache(key = "timed", time = 150)
        String timed() {
            return "t" + ++calls;
        }

        /**
         * A null result is still cached, so the body runs once.
         */
        @GetLocalCache(key = "nil", nullKeySeconds = 60)
        String nil() {
            calls++;
            return null;
        }
    }

    final Repo repo = new Repo();

    @AfterEach
    void reset() {
        new LocalCacheManager();
    }

    @ParameterizedTest
    @EnumSource(CacheType.class)
    void getDeleteAndExpire(CacheType type) throws InterruptedException {
        new LocalCacheManager(type, RefType.SOFT, 16);
        // calls counts across gets: a1, then a1 again from the cache, then b2. After deleting a,
        // the body runs again and gives a3, while b2 stays cached.
        assertEquals("a1", repo.get("a"));
        assertEquals("a1", repo.get("a"));
        assertEquals("b2", repo.get("b"));
        repo.del("a");
        assertEquals("a3", repo.get("a"));
        assertEquals("b2", repo.get("b"));
        repo.delAll();
        assertEquals(Set.of(), LocalCacheManager.keys());

        // calls is 3 by now, so the first timed call returns t4.
        assertEquals("t4", repo.timed());
        assertEquals("t4", repo.timed());
        Thread.sleep(200);
        assertEquals("t5", repo.timed());
        assertEquals("t5", repo.timed());
    }

    @Test
    void nullResultIsRemembered() {
        assertNull(repo.nil());
        assertNull(repo.nil());
        assertEquals(1, repo.calls);
    }

    @Test
    void lruAndLfuEvict() {
        // LRU with capacity 2: reading a after b makes b the oldest, so c evicts b.
        new LocalCacheManager(CacheType.LRU, RefType.WEAK, 2);
        repo.get("a");
        repo.get("b");
        repo.get("a");
        repo.get("c");
        assertEquals(Set.of("user:a", "user:c"), LocalCacheManager.keys());

        // LFU with capacity 2: a is read twice and b three times, so c evicts a.
        new LocalCacheManager(CacheType.LFU, RefType.SOFT, 2);
        repo.get("a");
        repo.get("b");
        repo.get("b");
        repo.get("a");
        repo.get("b");
        repo.get("c");
        assertEquals(Set.of("user:b", "user:c"), LocalCacheManager.keys());
    }

    @Test
    void expiredEntriesAreNotRead() throws InterruptedException {
        List<LocalCache<String, String>> caches = List.of(new MapCache<>(4), new LruCache<>(4), new LfuCache<>(4));
        // Entries live 50 ms, so after 100 ms no implementation may return them.
        caches.forEach(cache -> cache.put("k", "v", 50));
        Thread.sleep(100);
        caches.forEach(cache -> assertNull(cache.get("k")));
    }

    /**
     * 8 threads each run 20000 calls. The 20-second wait per task turns a deadlock into a failure,
     * and shutdownNow ends any leftover workers.
     */
    static void parallel(BiConsumer<Integer, Integer> call) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> futures = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            int thread = t;
            futures.add(pool.submit(() -> {
                for (int i = 0; i < 20000; i++) call.accept(thread, i);
            }));
        }
        try {
            for (Future<?> future : futures) future.get(20, TimeUnit.SECONDS);
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void concurrentCallsKeepTheCachesSound() throws Exception {
        for (LocalCache<String, String> cache : List.of(new LruCache<String, String>(2), new LfuCache<String, String>(2))) {
            parallel((t, i) -> {
                // Three keys rotate through capacity 2, so eviction runs constantly; the size must
                // settle at exactly 2.
                cache.put("k" + i % 3, "v", 60_000);
                cache.get("k" + i % 3);
            });
            assertEquals(2, cache.size());
        }
        // 并发加载结束后不再占用任何key
        parallel((t, i) -> repo.get(t + ":" + i));
        assertTrue(LocalCacheManager.possibleNullKeys.isEmpty());
    }

    @Test
    void bloomFilterMissSkipsTheBody() {
        new LocalCacheManager() {
            @Override
            protected BloomFilter bloomFilter() {
                // Only user:a is added, so a get of z is rejected without running the body and
                // returns null.
                BloomFilter filter = new BloomFilter(100, 0.01);
                filter.add("user:a");
                return filter;
            }
        };
        assertNull(repo.get("z"));
        assertEquals(0, repo.calls);
        assertEquals("a1", repo.get("a"));
    }

    @Test
    void delayedSecondDelete() throws InterruptedException {
        LocalCacheManager manager = new LocalCacheManager() {
            @Override
            protected int delaySeconds() {
                return 1;
            }
        };
        CacheParam param = new CacheParam();
        param.setOperate(LocalCacheOperate.DEL);
        param.setKey("user:a");
        repo.get("a");
        // The DEL removes user:a at once. The entry reloaded right after is removed again by the
        // delayed delete 1 second later.
        manager.execute(param, unused -> {
        });
        assertEquals(Set.of(), LocalCacheManager.keys());
        repo.get("a");
        assertEquals(Set.of("user:a"), LocalCacheManager.keys());
        Thread.sleep(1300);
        assertEquals(Set.of(), LocalCacheManager.keys());
    }
}
