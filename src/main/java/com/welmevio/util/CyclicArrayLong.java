/*
 * Ring buffer of long values indexed back from the newest entry, as CyclicArray does for objects:
 * 0 is the latest add and -(size-1) the oldest still held. Besides reads, set overwrites an entry
 * already present at such an index. Capacity is rounded up to a power of two so that masking wraps
 * the slots.
 */
package com.welmevio.util;

public class CyclicArrayLong {

    private int maxSize;
    private int size = 0;
    private int insertIndex = 0;
    private long[] array;
    private int mask;

    public CyclicArrayLong(int size) {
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
        if(realIndex == -1) {
            throw new ArrayIndexOutOfBoundsException("Index "+index+" real index: "+realIndex+" Size: "+getSize());
        }

        return array[realIndex];
    }

    /**
     * Only existing entries can be replaced. index must lie between -(size-1) and 0, so set on an
     * empty buffer always throws.
     */
    public void set(int index, long value) {
        int realIndex = getIndex(index);
        if(realIndex == -1) {
            throw new ArrayIndexOutOfBoundsException("Index "+index+" real index: "+realIndex);
        }

        array[realIndex] = value;
    }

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


    /**
     * Returns -1 for positive indexes or for ones older than the oldest stored entry, and callers
     * turn that into ArrayIndexOutOfBoundsException.
     */
    private int getIndex(int i) {
        if(i > 0) {
            return -1;
        }

        if(i < -(size-1)) {
            return -1;
        }

        return (i + insertIndex - 1) & mask;
    }
}
