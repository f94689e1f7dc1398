/*
 * Wraps a Spring RedisTemplate with helpers for Redis strings, bits, hashes, sets and sorted sets.
 * The serializer helpers reuse the template's configured serializers, so raw connection calls see
 * the same bytes as template operations. The hash, set and sorted-set scans build ScanOptions the
 * same way: a blank pattern means no MATCH, and a COUNT hint is sent only when count is positive.
 * Each scan walks a cursor that is closed on exit, and a callback can stop it early by returning
 * true. Several writes turn the template's nullable Boolean replies into plain booleans, and
 * deletion by pattern first gathers keys with SCAN, then removes them in one delete call.
 */
package shz.spring.redis;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.RedisSerializer;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.ToSet;

public class RedisService {
    /**
     * Shared by every helper below; subclasses may use it directly, and template() exposes it to
     * callers.
     */
    protected final RedisTemplate<String, Object> template;

    public RedisService(RedisTemplate<String, Object> template) {
        this.template = template;
    }

    public final RedisTemplate<String, Object> template() {
        return template;
    }

    protected final byte[] serializeString(String value) {
        final RedisSerializer<String> serializer = template.getStringSerializer();
        return serializer.serialize(value);
    }

    protected final String deserializeString(byte[] bytes) {
        final RedisSerializer<String> serializer = template.getStringSerializer();
        return serializer.deserialize(bytes);
    }

    @SuppressWarnings("unchecked")
    protected final byte[] serializeKey(String key) {
        // The generic cast is not checked at runtime, so a key serializer of another type only
        // shows up as an error on the serialize call.
        final RedisSerializer<String> serializer = (RedisSerializer<String>) template.getKeySerializer();
        return serializer.serialize(key);
    }

    @SuppressWarnings("unchecked")
    protected final String deserializeKey(byte[] bytes) {
        final RedisSerializer<String> serializer = (RedisSerializer<String>) template.getKeySerializer();
        return serializer.deserialize(bytes);
    }

    @SuppressWarnings("unchecked")
    protected final byte[] serializeHashKey(String key) {
        final RedisSerializer<String> serializer = (RedisSerializer<String>) template.getHashKeySerializer();
        return serializer.serialize(key);
    }

    @SuppressWarnings("unchecked")
    protected final String deserializeHashKey(byte[] bytes) {
        final RedisSerializer<String> serializer = (RedisSerializer<String>) template.getHashKeySerializer();
        return serializer.deserialize(bytes);
    }

    @SuppressWarnings("unchecked")
    protected final byte[] serializeValue(Object value) {
        final RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getValueSerializer();
        return serializer.serialize(value);
    }

    @SuppressWarnings("unchecked")
    protected final Object deserializeValue(byte[] bytes) {
        final RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getValueSerializer();
        return serializer.deserialize(bytes);
    }

    @SuppressWarnings("unchecked")
    protected final byte[] serializeHashValue(Object value) {
        final RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getHashValueSerializer();
        return serializer.serialize(value);
    }

    @SuppressWarnings("unchecked")
    protected final Object deserializeHashValue(byte[] bytes) {
        final RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getHashValueSerializer();
        return serializer.deserialize(bytes);
    }

    /**
     * Runs SCAN on one connection obtained through template.execute and decodes each key with the
     * key serializer, keeping only nonblank keys. The HashSet drops the duplicates that SCAN may
     * return. A count of zero or less leaves the COUNT hint to the Redis default. A null or empty
     * result becomes an empty set, so callers can test isEmpty without a null check.
     */
    @SuppressWarnings("unchecked")
    public final Set<String> scanKeys(final String pattern, final int count) {
        final Set<String> keySet = template.execute((RedisConnection connection) -> {
            final Set<String> subKeys = new HashSet<>();
            final ScanOptions.ScanOptionsBuilder options = ScanOptions.scanOptions().match(pattern);
            if (count > 0) options.count(count);
            try (final Cursor<byte[]> cursor = connection.scan(options.build())) {
                final RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
                while (cursor.hasNext()) {
                    final String key = keySerializer.deserialize(cursor.next());
                    if (NullHelp.nonBlank(key))
                        subKeys.add(key);
                }
            }
            return subKeys;
        });
        return NullHelp.isEmpty(keySet) ? Collections.emptySet() : keySet;
    }

    public final Set<String> scanKeys(final String pattern) {
        // Passing 0 skips the COUNT hint.
        return scanKeys(pattern, 0);
    }

    /**
     * Walks the hash at key with HSCAN and hands each field and value to consumer. When consumer
     * returns true the walk stops, and try-with-resources closes the cursor either way. A blank
     * pattern scans all fields.
     */
    public final void hScan(final String key, final String pattern, final int count, final BiPredicate<Object, Object> consumer) {
        final ScanOptions.ScanOptionsBuilder options = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern))
            options.match(pattern);
        if (count > 0)
            options.count(count);
        try (final Cursor<Map.Entry<Object, Object>> cursor = template.opsForHash().scan(key, options.build())) {
            while (cursor.hasNext()) {
                final Map.Entry<Object, Object> entry = cursor.next();
                if (consumer.test(entry.getKey(), entry.getValue()))
                    break;
            }
        }
    }

    public final void hScan(final String key, final BiPredicate<Object, Object> consumer) {
        hScan(key, null, 0, consumer);
    }

    /**
     * Same early-stop contract as hScan, applied to set members through SSCAN.
     */
    public final void sScan(final String key, final String pattern, final int count, final Predicate<Object> consumer) {
        final ScanOptions.ScanOptionsBuilder options = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern))
            options.match(pattern);
        if (count > 0)
            options.count(count);
        try (final Cursor<Object> cursor = template.opsForSet().scan(key, options.build())) {
            while (cursor.hasNext()) {
                final Object value = cursor.next();
                if (consumer.test(value))
                    break;
            }
        }
    }

    public final void sScan(final String key, final Predicate<Object> consumer) {
        sScan(key, null, 0, consumer);
    }

    /**
     * Same early-stop contract applied to sorted-set entries through ZSCAN; consumer receives the
     * score first, then the member.
     */
    public final void zScan(final String key, final String pattern, final int count, final BiPredicate<Double, Object> consumer) {
        final ScanOptions.ScanOptionsBuilder options = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern))
            options.match(pattern);
        if (count > 0)
            options.count(count);
        try (final Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(key, options.build())) {
            while (cursor.hasNext()) {
                final ZSetOperations.TypedTuple<Object> entry = cursor.next();
                if (consumer.test(entry.getScore(), entry.getValue()))
                    break;
            }
        }
    }

    public final void zScan(final String key, final BiPredicate<Double, Object> consumer) {
        zScan(key, null, 0, consumer);
    }

    /**
     * Always reports true, because the template's set returns nothing to check; failures surface
     * as exceptions instead.
     */
    public final boolean set(final String key, final Object value) {
        template.opsForValue().set(key, value);
        return true;
    }

    public final boolean setEx(final String key, final Object value, final int seconds) {
        template.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        return true;
    }

    public final boolean setPx(final String key, final Object value, final long mills) {
        template.opsForValue().set(key, value, mills, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * A null reply, which the template gives inside a pipeline or transaction, counts as not set.
     * So true means the key was absent and has now been written.
     */
    public final boolean setNx(final String key, final Object value) {
        final Boolean r = template.opsForValue().setIfAbsent(key, value);
        return r != null && r;
    }

    public final boolean setNxEx(final String key, final Object value, final int seconds) {
        final Boolean r = template.opsForValue().setIfAbsent(key, value, seconds, TimeUnit.SECONDS);
        return r != null && r;
    }

    public final boolean setNxPx(final String key, final Object value, final long mills) {
        final Boolean r = template.opsForValue().setIfAbsent(key, value, mills, TimeUnit.MILLISECONDS);
        return r != null && r;
    }

    /**
     * Writes only when the key already exists, with the same null-as-false rule as setNx.
     */
    public final boolean setXx(final String key, final Object value) {
        final Boolean r = template.opsForValue().setIfPresent(key, value);
        return r != null && r;
    }

    public final boolean setXxEx(final String key, final Object value, final int seconds) {
        final Boolean r = template.opsForValue().setIfPresent(key, value, seconds, TimeUnit.SECONDS);
        return r != null && r;
    }

    public final boolean setXxPx(final String key, final Object value, final long mills) {
        final Boolean r = template.opsForValue().setIfPresent(key, value, mills, TimeUnit.MILLISECONDS);
        return r != null && r;
    }

    /**
     * Maps the Boolean delete reply to a count of 1 or 0, so both del overloads return Long.
     */
    public final Long del(final String key) {
        final Boolean r = template.delete(key);
        return r != null && r ? 1L : 0L;
    }

    /**
     * Returns the template's count of removed keys; keys that did not exist are not counted.
     */
    public final Long del(final String... keys) {
        return template.delete(Arrays.asList(keys));
    }

    /**
     * The pattern goes to SCAN MATCH, keys are gathered with a COUNT hint of 10, and they are
     * deleted in one call. A key created between the scan and the delete therefore survives. An
     * empty match returns 0 without calling delete.
     */
    public final Long delByRegex(final String pattern) {
        final Set<String> keySet = scanKeys(pattern, 10);
        if (keySet.isEmpty())
            return 0L;
        return template.delete(keySet);
    }

    @SuppressWarnings("unchecked")
    public final Long delByRegex(final String... patterns) {
        // Blank patterns are skipped, and each other pattern is scanned without a COUNT hint. The
        // union goes into one set, so a key matched by two patterns is deleted only once.
        final Set<String> keySet = ToSet.collect(Arrays.stream(patterns)
                .filter(NullHelp::nonBlank).map(this::scanKeys)
                .filter(NullHelp::nonEmpty).flatMap(Collection::stream));
        if (keySet.isEmpty())
            return 0L;
        return template.delete(keySet);
    }

    public final Boolean getBit(final String key, final long offset) {
        return template.opsForValue().getBit(key, offset);
    }

    public final Boolean setBit(final String key, final long offset, final boolean value) {
        return template.opsForValue().setBit(key, offset, value);
    }

    /**
     * Serializes the key itself so it can call PTTL on the raw connection. An empty serialized key
     * or a null reply yields 0, while the Redis negative replies (-1 for no expiry, -2 for a
     * missing key) are returned as they are.
     */
    @SuppressWarnings("unchecked")
    public final long ttlMills(final String key) {
        final RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
        final byte[] k = keySerializer.serialize(key);
        if (NullHelp.isEmpty(k))
            return 0L;
        final Long ttl = template.execute((RedisConnection connection) -> connection.pTtl(k, TimeUnit.MILLISECONDS));
        return ttl == null ? 0L : ttl;
    }

    /**
     * Adds value to the set at key and reports whether it was newly added. An empty serialized key
     * or value returns false without touching Redis.
     */
    @SuppressWarnings("unchecked")
    public final boolean sAddIfAbsent(final String key, final Object value) {
        final RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
        final byte[] k = keySerializer.serialize(key);
        if (NullHelp.isEmpty(k))
            return false;
        final RedisSerializer<Object> valueSerializer = (RedisSerializer<Object>) template.getValueSerializer();
        final byte[] v = valueSerializer.serialize(value);
        if (NullHelp.isEmpty(v))
            return false;
        final List<Object> execute = template.executePipelined((RedisConnection connection) -> {
            // Inside executePipelined, commands are queued and return null, so exist is null here
            // and SADD is always queued after SISMEMBER in the same MULTI block.
            connection.multi();
            final Boolean exist = connection.sIsMember(k, v);
            if (exist == null || !exist)
                connection.sAdd(k, v);
            return connection.exec();
        });
        // exec结果：[sIsMember, sAdd]
        final Object r = ((List<?>) execute.get(0)).get(0);
        return r != null && !(Boolean) r;
    }

    /**
     * Collects the members ZSCAN finds that match pattern and pass consumer, where a null consumer
     * accepts every scanned member. After the cursor is closed it removes them with one ZREM. For
     * example, the consumer (score, v) -> score < 100 removes every member scored below 100. If
     * nothing qualifies, 0 is returned without a remove call.
     */
    public final Long zRemove(final String key, final String pattern, final int count, final BiPredicate<Double, Object> consumer) {
        final ScanOptions.ScanOptionsBuilder options = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern))
            options.match(pattern);
        if (count > 0)
            options.count(count);
        final List<Object> value;
        try (final Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(key, options.build())) {
            value = new LinkedList<>();
            while (cursor.hasNext()) {
                final ZSetOperations.TypedTuple<Object> entry = cursor.next();
                final Object obj = entry.getValue();
                if (consumer == null || consumer.test(entry.getScore(), obj))
                    value.add(obj);
            }
        }
        if (value.isEmpty())
            return 0L;
        return template.opsForZSet().remove(key, value.toArray());
    }

    public final Long zRemove(final String key, final BiPredicate<Double, Object> consumer) {
        return zRemove(key, null, 0, consumer);
    }

    /**
     * Trims before it checks: members scored in the inclusive range 0 to minScore are deleted
     * first, so this call changes the stored set, and negative scores are kept. With minScore =
     * 1000, a member at 1000 is removed and one at 1001 stays. A null consumer then answers
     * whether any scanned member remains; otherwise the method returns true at the first entry
     * consumer accepts.
     */
    public final boolean zExist(final String key, final String pattern, final int count, final BiPredicate<Double, Object> consumer, final double minScore) {
        final ScanOptions.ScanOptionsBuilder options = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern))
            options.match(pattern);
        if (count > 0)
            options.count(count);
        // drop members scored from 0 up to the limit before scanning
        template.opsForZSet().removeRangeByScore(key, 0, minScore);
        try (final Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(key, options.build())) {
            if (consumer == null)
                return cursor.hasNext();
            while (cursor.hasNext()) {
                final ZSetOperations.TypedTuple<Object> entry = cursor.next();
                if (consumer.test(entry.getScore(), entry.getValue()))
                    return true;
            }
            return false;
        }
    }

    public final boolean zExist(final String key, final BiPredicate<Double, Object> consumer, final double minScore) {
        // Scans without a pattern or COUNT hint, but the trim up to minScore still runs.
        return zExist(key, null, 0, consumer, minScore);
    }
}
