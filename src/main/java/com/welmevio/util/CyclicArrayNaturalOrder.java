/*
 * Flips CyclicArray's indexing to non-negative values: get(n) returns the element n adds before
 * the newest by passing -n to the parent. The two-argument get is inherited unchanged, so its
 * start still uses the parent's negative convention.
 */
package com.welmevio.util;

public class CyclicArrayNaturalOrder<E> extends CyclicArray<E> {

    public CyclicArrayNaturalOrder(int size) {
        super(size);
    }

    public E get(int index) {
        return super.get(-index);
    }

    public static void main(String[] args) {
        try {
            CyclicArrayNaturalOrder<Long> ci = new CyclicArrayNaturalOrder<Long>(4);



            ci.add(new Long(1));
            ci.add(new Long(2));
            ci.add(new Long(3));
            ci.add(new Long(4));


            System.out.println("Expected 4 Real: "+ci.get(0));
            System.out.println("Expected 3 Real: "+ci.get(1));
            System.out.println("Expected 2 Real: "+ci.get(2));
            System.out.println("Expected 1 Real: "+ci.get(3));

            try {
                // get(-4) becomes super.get(4), which is rejected as a positive index.
                ci.get(-4);
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("Expected exception OK");
            }


            try {
                // get(4) becomes super.get(-4), which is rejected because at most size-1 older
                // entries exist.
                ci.get(4);
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("Expected exception OK");
            }

            ci.add(new Long(5));

            System.out.println("Expected 5 Real: "+ci.get(0));
            System.out.println("Expected 4 Real: "+ci.get(1));
            System.out.println("Expected 3 Real: "+ci.get(2));
            System.out.println("Expected 2 Real: "+ci.get(3));

            // This is the inherited get(start, length): start 0 is the newest, and entries follow
            // from newest to oldest.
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
