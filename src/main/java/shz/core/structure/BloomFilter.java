/*
 * Sizes its bit set from the expected count and false-positive rate, then sets or tests k bits per
 * string, all derived from one FNV-1a hash.
 */
package shz.core.structure;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/**
 * 布隆过滤器：不存在一定不存在，存在可能存在
 */
public final class BloomFilter {
    private final BitSet bits;
    private final int size;
    private final int hashes;

    /**
     * @param expectedInsertions 预计元素数量
     * @param fpp                误判率(0,1)
     */
    public BloomFilter(int expectedInsertions, double fpp) {
        int n = Math.max(1, expectedInsertions);
        // Bits m = ceil(-n ln p / (ln 2)^2), at least 64; for example, n=1000 and p=0.01 give
        // m=9586.
        this.size = (int) Math.max(64, Math.ceil(-n * Math.log(fpp) / (Math.log(2) * Math.log(2))));
        // Hash count k = round(m/n * ln 2): 9586/1000 * 0.693 = 6.64, so k=7.
        this.hashes = Math.max(1, (int) Math.round((double) size / n * Math.log(2)));
        this.bits = new BitSet(size);
    }

    public synchronized void add(String value) {
        long[] h = hash(value);
        for (int i = 0; i < hashes; i++) bits.set(index(h, i));
    }

    public synchronized boolean exists(String value) {
        long[] h = hash(value);
        for (int i = 0; i < hashes; i++) if (!bits.get(index(h, i))) return false;
        return true;
    }

    private int index(long[] h, int i) {
        // Position i is low + i*high reduced into [0, m), which turns two hash halves into k
        // positions.
        return (int) Math.floorMod(h[0] + i * h[1], (long) size);
    }

    private static long[] hash(String value) {
        // FNV-1a 64位，取高低两部分做双重哈希
        long h = 0xcbf29ce484222325L;
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            h ^= b;
            h *= 0x100000001b3L;
        }
        // The high half is forced odd, so it is never zero and the k positions do not all
        // coincide.
        return new long[]{h & 0xffffffffL, (h >>> 32) | 1};
    }
}
