/*
 * Keeps the most recent elements in a fixed ring whose capacity is rounded up to a power of two,
 * so indexes wrap with a bitwise and against mask. add writes at insertIndex and moves it on,
 * overwriting the oldest element once size reaches maxSize. Reads count back from the newest
 * element: 0 is the latest add, -1 the one before, and so on down to -(size-1).
 */
package com.welmevio.util;

import java.util.Arrays;

public class CyclicArray<E> {

    private int maxSize;
    private int size = 0;
    private int insertIndex = 0;
    private E[] array;
    private int mask;

    public CyclicArray(int size) {
        // align to next power of two.
        maxSize = MathUtil.findNextPositivePowerOfTwo(size);
        mask = maxSize -1;
        array = (E[]) new Object[maxSize];
        Arrays.fill(array, null);
    }

    /**
     * Only the counters are reset; old elements stay in the array until overwritten but can no
     * longer be read.
     */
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

    public void add(E e) {
        array[insertIndex] = e;
        updateIndex();
    }

    public E get(int index) {
        int realIndex = getIndex(index);
        if(realIndex == -1) {
            throw new ArrayIndexOutOfBoundsException("Index "+index+" real index: "+realIndex);
        }

        return array[realIndex];
    }

    public E[] get(int start, int length) {
        // length may not exceed the entries from start back to the oldest: with size 4 and start
        // -1, at most three are allowed.
        if(length > size + start) {
            throw new ArrayIndexOutOfBoundsException("Invalid length: "+length);
        }

        int realIndex1 = getIndex(start);
        if(realIndex1 == -1) {
            throw new ArrayIndexOutOfBoundsException("Index start "+start+" real index: "+realIndex1);
        }

        int index = 0;
        E[] ee = (E[])new Object[length];
        while(length-- > 0) {
            // Steps backward from the start slot, so the result runs newest to oldest. The mask
            // wraps negative offsets, so slot 0 minus one becomes slot 3 when mask is 3.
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

        // insertIndex - 1 is the newest slot. With maxSize 4 after adding 1 to 5, the array holds
        // [5,2,3,4] and insertIndex is 1. get(0) then reads slot 0 (5), and get(-1) reads (-1)&3 =
        // 3 (4).
        return (i + insertIndex - 1) & mask;
    }

    public static void main(String[] args) {
        int size = 32;
        int mask = size - 1;
        // Prints x & (size-1) beside MathUtil.modulus for 7 and 37 with size 32; the bitwise forms
        // give 7 and 5.
        System.out.println("modulus 7 "+(7&mask)+" Modulus "+MathUtil.modulus(7L,size));
        System.out.println("modulus 37 "+(37&mask)+" Modulus "+MathUtil.modulus(37L, size));
        try {
            int size1 = 1000;
            CyclicArray<Integer> ci = new CyclicArray<Integer>(size1);
            long now = System.currentTimeMillis();
            int l = 30000;
            int index = 0;
            for (int i = 0; i < l; i++) {
                System.currentTimeMillis();
                Thread.sleep(1);
            }
            System.out.println("Spent: "+(System.currentTimeMillis() - now));
            System.out.println("Expected 3 Real: "+ci.get(0));
            System.out.println("Expected 4 Real: "+ci.get(-1));
            System.out.println("Expected 1 Real: "+ci.get(-2));
            System.out.println("Expected 0 Real: "+ci.get(-3));

            try {
                ci.get(size1+1);
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("Expected exception OK");
            }


            try {
                ci.get(size1+1);
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("Expected exception OK");
            }

            ci.add(4);

            System.out.println("Expected 5 Real: "+ci.get(0));
            System.out.println("Expected 4 Real: "+ci.get(-1));
            System.out.println("Expected 3 Real: "+ci.get(-2));
            System.out.println("Expected 2 Real: "+ci.get(-3));

            Object[] aa = ci.get(0, 3);
            System.out.print("Expected 5 4 3 Real: ");
            for(int i = 0; i < aa.length; i++) {
                System.out.print(aa[i]+" ");
            }
            System.out.println();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
