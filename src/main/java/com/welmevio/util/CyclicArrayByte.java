/*
 * Ring buffer of bytes with the same newest-first indexing as CyclicArray, where 0 is the latest
 * byte and negative indexes reach older ones. writeAvailable and readAvailable report free and
 * filled slots. expand lets a caller double the capacity, while add still overwrites the oldest
 * byte whenever the ring is full.
 */
package com.welmevio.util;

public class CyclicArrayByte {

    private int maxSize;
    private int size = 0;
    private int insertIndex = 0;
    private byte[] array;
    private int mask;

    public CyclicArrayByte(int size) {
        // align to next power of two.
        maxSize = MathUtil.findNextPositivePowerOfTwo(size);
        mask = maxSize -1;
        array = new byte[maxSize];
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

    public int writeAvailable() {
        return maxSize - size;
    }

    public int readAvailable() {
        return size;
    }

    public void add(byte value) {
        array[insertIndex] = value;
        updateIndex();
    }

    public byte get(int index) {
        int realIndex = getIndex(index);
        if(realIndex == -1) {
            throw new ArrayIndexOutOfBoundsException("Index "+index+" real index: "+realIndex);
        }

        return array[realIndex];
    }

    /**
     * Doubles capacity. Bytes before insertIndex keep their slot and the older ones from
     * insertIndex on move up by the old length, so insertIndex and size are unchanged, and the new
     * mask covers the larger array.
     */
    public void expand() {
        byte[] tmp = new byte[array.length << 1];
        System.arraycopy(array, 0, tmp, 0, array.length);
        // Example: with four slots, insertIndex 1 and contents [e,b,c,d], the new array is
        // [e,b,c,d,0,b,c,d]. get(0) still reads slot 0 (e), and get(-3) reads (1-3-1)&7 = 5 (b).
        System.arraycopy(array, insertIndex, tmp, insertIndex + array.length, array.length - insertIndex);
        maxSize = tmp.length;
        mask = maxSize - 1;
        array = tmp;
    }

    public byte[] get(int start, int length) {
        if(length > size + start) {
            throw new ArrayIndexOutOfBoundsException("Invalid length: "+length);
        }

        int realIndex1 = getIndex(start);
        if(realIndex1 == -1) {
            throw new ArrayIndexOutOfBoundsException("Index start "+start+" real index: "+realIndex1);
        }

        int index = 0;
        byte[] ee = new byte[length];
        while(length-- > 0) {
            // Bytes are copied from the start slot backward, so ee[0] is the newest requested
            // byte.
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

        return (i + insertIndex - 1) & mask;
    }
}
