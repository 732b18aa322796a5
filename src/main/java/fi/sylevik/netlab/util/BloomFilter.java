package fi.sylevik.netlab.util;

/**
 * A Bloom filter over byte strings. The hashing depends only on the bytes, so filters made on
 * different nodes agree and can be sent between them with getBits().
 */
public class BloomFilter {
    private final byte[] bits;
    private final int hashes;

    /**
     * @param size number of bits in the filter
     * @param hashes number of bit positions set for each item
     */
    public BloomFilter(int size, int hashes) {
        this(new byte[(size + 7) / 8], hashes);
    }

    /**
     * Rebuilds a filter from the bits of another one made with the same number of hashes.
     */
    public BloomFilter(byte[] bits, int hashes) {
        this.bits = bits;
        this.hashes = hashes;
    }

    public byte[] getBits() {
        return bits;
    }

    public void add(byte[] item) {
        for (int i = 0; i < hashes; i++) {
            int pos = position(item, i);
            bits[pos / 8] |= (byte) (1 << (pos % 8));
        }
    }

    public boolean contains(byte[] item) {
        for (int i = 0; i < hashes; i++) {
            int pos = position(item, i);
            if ((bits[pos / 8] & (1 << (pos % 8))) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The i:th bit position of an item: double hashing with the two halves of a 64-bit FNV-1a.
     */
    private int position(byte[] item, int i) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : item) {
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        long combined = (hash >>> 32) + i * (hash & 0xffffffffL);
        return (int) Math.floorMod(combined, (long) bits.length * 8);
    }
}
