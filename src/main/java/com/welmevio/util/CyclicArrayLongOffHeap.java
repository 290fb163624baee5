/*
 * Ring buffer of long values kept in an ordinary long array, with capacity rounded up to a power
 * of two. Indexes count back from the newest entry, with 0 as the latest add. Once the buffer is
 * full, each add overwrites the oldest value while size stays at maxSize.
 */
package com.welmevio.util;

public class CyclicArrayLongOffHeap {

    private int maxSize;
    private int size = 0;
    private int insertIndex = 0;
    private long[] array;
    private int mask;

    public CyclicArrayLongOffHeap(int size) {
        // align to next power of two.
        maxSize = MathUtil.findNextPositivePowerOfTwo(size);
        mask = maxSize -1;
        array = new long[maxSize];
    }

    public void clear() {
        size = 0;
        insertIndex = 0;
    }

    public int getSize() {
        return size;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void add(long value) {
        array[insertIndex] = value;
        updateIndex();
    }

    public long get(int index) {
        int realIndex = getIndex(index);
        // On an empty buffer every index is rejected, because the lower bound -(size-1) becomes 1
        // and 0 falls below it.
        if(realIndex == -1) {
            throw new ArrayIndexOutOfBoundsException("Index "+index+" real index: "+realIndex);
        }

        return array[realIndex];
    }

    /**
     * length is compared with the entries from start to the oldest, and entries are read from
     * start toward older ones.
     */
    public long[] get(int start, int length) {
        if(length > size + start) {
            throw new ArrayIndexOutOfBoundsException("Invalid length: "+length);
        }

        int realIndex1 = getIndex(start);
        if(realIndex1 == -1) {
            throw new ArrayIndexOutOfBoundsException("Index start "+start+" real index: "+realIndex1);
        }

        int index = 0;
        long[] ee = new long[length];
        while(length-- > 0) {
            ee[index] = array[(realIndex1 - index++)&mask];
        }


        return ee;
    }

    private void updateIndex() {
        insertIndex = (insertIndex + 1) & mask;
        if(size < maxSize) {
            size++;
        }
    }


    private int getIndex(int i) {
        if(i > 0) {
            return -1;
        }

        if(i < -(size-1)) {
            return -1;
        }

        // With maxSize 8 and insertIndex 0 after a wrap, get(0) maps to (0 - 1) & 7 = 7, the last
        // slot.
        return (i + insertIndex - 1) & mask;
    }
}
