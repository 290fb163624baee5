/*
 * Keeps the latest short values in a fixed ring, overwriting the oldest once full, while size
 * stops growing at maxSize. Reads take relative indexes, 0 for the newest down to -(size-1) for
 * the oldest, and getIndex maps these onto array slots.
 */
package com.welmevio.util;

public class CyclicArrayShort {

	private int maxSize;
	private int size=0;
	private int insertIndex=0;

	private short[] array;
	private int mask;

	public CyclicArrayShort(int size){
		maxSize=MathUtil.findNextPositivePowerOfTwo(size);
		mask=maxSize-1;
		array=new short[maxSize];
	}

	public void clear(){
		size=0;
		insertIndex=0;
	}

	public int getSize() {
		return size;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void add(short value){
		array[insertIndex]=value;
		updateIndex();
	}

	/**
	 * Returns the element in position index. Indexes go from 0 (newest) down to -(size-1) (oldest)
	 * @param index
	 * @return short
	 * @throws ArrayIndexOutOfBoundsException if the index is >0 or <-(size-1)
	 */
	public short get(int index){
		int realIndex=getIndex(index);
		if(realIndex==-1){
			throw new ArrayIndexOutOfBoundsException("Index "+index+" real index: "+realIndex);
		}
		return array[realIndex];
	}

	public short[] get(int start,int length){
		// start is at most 0, so size+start entries lie from start back to the oldest; e.g. size 5
		// with start -2 allows a length of up to 3.
		if(length>size+start){
			throw new ArrayIndexOutOfBoundsException("Invalid length: "+length);
		}
		int realIndex1=getIndex(start);
		if(realIndex1==-1){
			throw new ArrayIndexOutOfBoundsException("Index start "+start+" real index: "+realIndex1);
		}
		int index=0;
		short[] ee=new short[length];
		while(length-->0){
			ee[index]=array[(realIndex1-(index++)) & mask];
		}
		return ee;
	}

	private void updateIndex(){
		insertIndex=(insertIndex+1) & mask;
		if(size<maxSize){
			size++;
		}
	}

	private int getIndex(int index) {
		if(index>0){
			return -1;
		}
		if(index<-(size-1)){
			return -1;
		}
		// Example: maxSize 8 and insertIndex 0 after a wrap, index 0 gives (0+0-1) & 7 = 7, the
		// slot written last; & mask never yields -1, so -1 can mark a rejected index.
		return (index+insertIndex-1) & mask;
	}

}
