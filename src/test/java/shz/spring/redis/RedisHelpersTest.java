/*
 * Checks three Redis-backed helpers against the test context's Redis: RedisAcceptor queues drained
 * by single items or in batches, RedisIntIdProducer handing out ids from a shared counter, and
 * RedisVerifyManager codes that expire. The acceptor test reads the work, failure and buffer lists
 * by their key names to see where items end up. await polls a condition instead of sleeping a
 * fixed time, since consumption runs on another thread.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.verify.Verifiable;
import shz.spring.TestApplication;

@SpringBootTest(classes = TestApplication.class)
class RedisHelpersTest {
    @Autowired
    RedisService service;

    /**
     * Records every item it receives and reports failure for those starting with "bad", which must
     * then appear in LIST:FAIL:SINGLE_ACCEPTOR.
     */
    static class SingleAcceptor extends RedisAcceptor<String> {
        /**
         * Synchronized because the acceptor thread adds while the test thread reads.
         */
        final List<String> done = Collections.synchronizedList(new ArrayList<>());

        SingleAcceptor(RedisTemplate<String, Object> template) {
            super(template);
        }

        @Override
        protected boolean execute(String s) {
            done.add(s);
            return !s.startsWith("bad");
        }
    }

    static class BatchAcceptor extends RedisAcceptor<String> {
        final List<List<String>> batches = Collections.synchronizedList(new ArrayList<>());

        @Override
        protected int batchSize() {
            return 3;
        }

        @Override
        protected boolean execute(List<String> ts) {
            // The batch is copied so the record does not depend on what is done with ts
            // afterwards.
            batches.add(new ArrayList<>(ts));
            return true;
        }
    }

    record Code(String content, int seconds) implements Verifiable {
    }

    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 seconds, and returns quietly on timeout,
        // leaving the assertions after it to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    void acceptorConsumesTheQueue() throws InterruptedException {
        // Clears acceptor lists left over from earlier runs so only this test's items are
        // consumed.
        service.delByRegex("LIST:*ACCEPTOR");
        SingleAcceptor single = new SingleAcceptor(service.template());
        single.offer("a");
        single.offer(List.of("bad", "b"));
        single.start();
        await(() -> single.done.size() == 3);
        single.stop();
        assertEquals(List.of("a", "bad", "b"), single.done);
        // Items processed in offer order: "a", then "bad" and "b" from the list; only "bad" went
        // to the failure list.
        assertEquals(List.of("bad"), service.template().opsForList().range("LIST:FAIL:SINGLE_ACCEPTOR", 0, -1));

        BatchAcceptor batch = new BatchAcceptor();
        List<String> items = List.of("1", "2", "3", "4", "5", "6", "7");
        batch.offer(items);
        batch.start();
        // Waits until the work list is empty and one batch exists; the extra 100 ms lets a
        // trailing batch finish before stop.
        await(() -> service.template().opsForList().size("LIST:BATCH_ACCEPTOR") == 0 && !batch.batches.isEmpty());
        Thread.sleep(100);
        batch.stop();
        // Seven items offered are expected as one batch of 6 and then one of 1, covering all seven
        // with the buffer list empty.
        assertEquals(List.of(6, 1), batch.batches.stream().map(List::size).collect(Collectors.toList()));
        assertEquals(Set.copyOf(items), batch.batches.stream().flatMap(List::stream).collect(Collectors.toSet()));
        assertEquals(0, service.template().opsForList().size("LIST:BUF:BATCH_ACCEPTOR"));
    }

    @Test
    void idsAreConsecutiveAcrossBatchesAndProducers() {
        // Deleting the counter makes first's initialValue of 100 apply; second reuses the existing
        // counter.
        service.del("STRING:REDIS_INT_ID");
        RedisIntIdProducer first = new RedisIntIdProducer(2, service.template()) {
            @Override
            protected int initialValue() {
                return 100;
            }
        };
        assertEquals(List.of(101, 102, 103), List.of(first.next(), first.next(), first.next()));
        RedisIntIdProducer second = new RedisIntIdProducer(2);
        assertEquals(List.of(105, 106, 107), List.of(second.next(), second.next(), second.next()));
        // Ids are reserved in blocks of 2: first takes 101-102 and 103-104, second takes 105-106
        // and 107-108, so first's next ids are 104, left in its block, then 109 from a new block.
        assertEquals(List.of(104, 109), List.of(first.next(), first.next()));
    }

    @Test
    void concurrentCallersGetDistinctIds() throws Exception {
        RedisIntIdProducer producer = new RedisIntIdProducer(3, service.template());
        Set<Integer> ids = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> futures = new ArrayList<>();
        for (int t = 0; t < 8; t++) futures.add(pool.submit(() -> {
            for (int i = 0; i < 300; i++) ids.add(producer.next());
        }));
        for (Future<?> future : futures) future.get();
        pool.shutdown();
        // 8 threads times 300 calls is 2400, and a set of that size means no id was given out
        // twice.
        assertEquals(2400, ids.size());
    }

    @Test
    void verifyCodes() throws InterruptedException {
        RedisVerifyManager<Code> manager = new RedisVerifyManager<>(service.template()) {
        };
        String code = manager.issue(new Code("1234", 10));
        assertFalse(manager.verify(code, "0000"));
        assertTrue(manager.verify(code, "1234"));

        RedisVerifyManager<Code> beanTemplate = new RedisVerifyManager<>() {
        };
        String expiring = beanTemplate.issue(new Code("x", 1));
        // 1100 ms is past the Code's 1 second, so the code must have expired.
        Thread.sleep(1100);
        assertFalse(beanTemplate.verify(expiring, "x"));
    }
}
