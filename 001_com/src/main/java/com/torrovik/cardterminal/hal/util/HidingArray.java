/*
 * Keeps a fixed number of logical elements scattered among a longer list of filler values. The
 * Builder picks a total length, fills every slot with values from a Noise generator, draws a
 * random permutation of slot numbers and writes the supplied elements through that permutation.
 * After that, get and set translate each logical position through the same index table. Static
 * helpers copy between instances and hex-encode byte contents through get, so they never touch the
 * backing list directly.
 */
package com.torrovik.cardterminal.hal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

public class HidingArray<E> {

    /**
     * Supplies a filler value for every slot; when none is given, the builder uses one that
     * returns null.
     */
    public static interface Noise<E> {
        public E generate(Random rnd);
    }

    public static class Builder<E> {
        Random random = null;
        Noise<E> noise = null;

        Collection<E> value = null;
        Integer size = null;

        public Builder(Integer size) {
            this.size = size;
        }

        public Builder(Collection<E> value) {
            this.value = value;
        }

        public Builder<E> random(Random random) {

            this.random = random;
            return this;
        }

        public Builder<E> noise(Noise<E> noise) {

            this.noise = noise;
            return this;
        }

        public HidingArray<E> build() {

            random = (random == null) ? new Random() : random;
            noise = (noise == null) ? rnd -> null : noise;

            // Size must be at least 2, because nextInt needs a positive bound and size / 2 is zero
            // below that. For size 4 the length is 4 + 2 + nextInt(2), so 6 or 7 slots.
            int size = (value == null) ? this.size : value.size();
            int lngt = size + (size / 2 + random.nextInt(size / 2));
            int[] index = new int[lngt];
            for (int i = 0; i < index.length; i++) {
                index[i] = i;
            }

            // The permutation is fixed before the real elements are written, so element number cnt
            // lands at slot index[cnt], not at slot cnt.
            MUDDLE(index, random);

            ArrayList<E> array = new ArrayList<>(lngt);
            // Every slot gets a filler value first, so the list is fully populated and
            // ArrayList.set at any permuted slot stays in range.
            for (int i = 0; i < lngt; i++) {
                array.add(i, noise.generate(random));
            }

            if (value != null) {
                int cnt = 0;
                for (E elem : value) {
                    SET(array, index, cnt++, elem);
                }
            }

            return new HidingArray<>(random, noise, array, index, size);
        }
    }

    public static <E> Builder<E> instance(Collection<E> val) {

        return new Builder<E>(val);
    }

    public static <E> Builder<E> instance(Noise<E> noise, int size) {

        return new Builder<E>(Integer.valueOf(size)).noise(noise);
    }

    Random random;

    Noise<E> noise;

    ArrayList<E> data;

    /**
     * index[pos] is the slot in data that holds logical position pos; only positions below size
     * are reachable through get and set.
     */
    int[] index;

    int size;

    public HidingArray(Random random, Noise<E> noise, ArrayList<E> data, int[] index, int size) {

        this.random = random;
        this.noise = noise;
        this.data = data;
        this.index = index;
        this.size = size;
    }

    public int size() {

        return size;
    }

    public E get(int idx) {

        if (idx >= size) {
            throw new RuntimeException("out of bounds: idx=" + idx + ", size=" + size);
        }
        return GET(data, index, idx);
    }

    public void set(int idx, E val) {

        if (idx >= size) {
            throw new RuntimeException("out of bounds: idx=" + idx + ", size=" + size);
        }
        SET(data, index, idx, val);
    }

    public void muddle() {

        MUDDLE(index, random);
    }

    public static <E> void copy(HidingArray<E> src, int srcPos, HidingArray<E> dst, int dstPos, int len) {

        for (int i = 0; i < len; i++) {
            // Each element passes through get and set, so both bounds checks apply and positions
            // are translated separately for each instance.
            dst.set(i + dstPos, src.get(i + srcPos));
        }
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHexString(HidingArray<Byte> bytes) {

        char[] hexChars = new char[bytes.size() * 2];

        for (int j = 0; j < bytes.size(); j++) {
            // The & 0xFF mask turns a negative byte into 0..255. For -91 this gives 165, which
            // splits into the nibbles 10 and 5 and prints as "A5".
            int v = bytes.get(j) & 0xFF;
            hexChars[j * 2] = HEX(v >>> 4);
            hexChars[j * 2 + 1] = HEX(v & 0x0F);
        }

        return new String(hexChars);
    }

    /**
     * Only 0 through 15 are valid here; any other value indexes outside the table.
     */
    public static char HEX(final int val){

        return hexArray[val];
    }

    static void SWAP(int[] index, int i, int j) {

        int tmp = index[i];
        index[i] = index[j];
        index[j] = tmp;
    }

    static void MUDDLE(int[] index, Random random) {

        // Each position is swapped with a randomly chosen one, so index stays a permutation of
        // 0..length-1.
        for (int i = 0; i < index.length; i++) {
            SWAP(index, i, random.nextInt(index.length));
        }
    }

    static <E> E GET(ArrayList<E> array, int[] index, int pos) {

        return array.get(index[pos]);
    }

    static <E> void SET(ArrayList<E> array, int[] index, int pos, E value) {

        array.set(index[pos], value);
    }
}
