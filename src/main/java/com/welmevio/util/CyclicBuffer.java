/*
 * Fixed-capacity FIFO queue over an array: add writes at tail and poll reads at head, both
 * advancing modulo the array length, and a full buffer drops its oldest element before an add.
 * Because head==tail holds both when empty and when full, the isEmpty and isFull flags tell the
 * two apart, and every mutator keeps them in step. The Queue methods offer, remove and element are
 * built on add, poll and peek.
 */
package com.welmevio.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class CyclicBuffer<E> extends AbstractQueue<E> {

	private E[] buffer;
	private int capacity;

	private int head = 0;
	private int tail = 0;

	private boolean isFull = false;
	private boolean isEmpty = true;

	public CyclicBuffer(int capacity) {
		// A capacity below 1 is raised to 1 so the modulo in updateIndex never divides by zero.
		if(capacity<1){
			capacity=1;
		}
		this.capacity=capacity;
		buffer = (E[])new Object[capacity];
	}

	public boolean add(E[] array,int length) {
		for(int i=0;i<length;i++){
			add(array[i]);
		}
		return true;
	}

	@Override
	public boolean add(E e){
		// Eviction keeps the write from overwriting head while head==tail; with capacity 3 holding
		// 1,2,3, adding 4 leaves 2,3,4.
		if(isFull){
			poll();
		}
		buffer[tail] = e;
		tail = updateIndex(tail);
		isEmpty=false;
		if(head==tail){
			isFull=true;
		}
		return true;
	}

	public boolean add(E[] array){
		return add(array,array.length);
	}

	public E poll(){
		E retValue = null;
		if(!isEmpty){
			retValue = buffer[head];
			head = updateIndex(head);
			// Reaching tail means the last element was taken; any removal leaves a free slot, so
			// isFull is cleared regardless.
			if(head == tail)
				isEmpty = true;
			isFull = false;
		}
		return retValue;
	}

	public E peek(){
		E retValue = null;
		if(!isEmpty){
			retValue = buffer[head];
		}
		return retValue;
	}

	public E[] poll(int length){
		// Returns null rather than a partial batch when fewer than length elements are stored, and
		// for any length when empty. The result's runtime type is Object[], so callers hold it as
		// Object[] as main does.
		if(isEmpty || length()<length){
			return null;
		}
		E[] obj = (E[])new Object[length];
		for(int i=0;i<length;i++){
			obj[i]=buffer[head];
			head = updateIndex(head);
		}
		if(length>0){
			isFull = false;
		}
		if(length>0 && head == tail){
			isEmpty = true;
		}
		return obj;
	}

	public boolean offer(E o){
		return add(o);
	}

	public E remove(){
		E e = poll();
		if (e == null)
			throw new NoSuchElementException();
		return e;
	}

	public E element(){
		E e = peek();
		if (e == null)
			throw new NoSuchElementException();
		return e;
	}

	public int indexOf(E o){
		if(isEmpty || o==null){
			return -1;
		}
		for(int i=0;i<length();i++){
			// Positions count from head, so 0 is the oldest element; matching uses o.equals.
			if(o.equals(buffer[(head+i)%buffer.length])){
				return i;
			}
		}
		return -1;
	}

	public boolean isEmpty(){
		return isEmpty;
	}

	public boolean isFull(){
		return isFull;
	}

	private int updateIndex(int index){
		return (index+1)%buffer.length;
	}

	/**
	 * Example: capacity 5, head 3, tail 1 gives (1-3+5)%5 = 3 elements.
	 */
	private long length(){
		if(isEmpty){
			return 0L;
		} else if(isFull){
			return buffer.length;
		} else {
			// tail may have wrapped around behind head
			return (tail-head+buffer.length)%buffer.length;
		}
	}

	public Iterator<E> iterator() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public int size() {
		return (int)length();
	}

	public boolean contains(Object o){
		return indexOf((E)o) != -1;
	}

	public void clear(){
		isEmpty=true;
		isFull=false;
		tail=0;
		head=0;
		// A fresh array drops the references the old slots still held.
		buffer=(E[])new Object[capacity];
	}

	/**
	 * Self-check that prints expected==actual pairs, covering a batch poll and eviction in a
	 * capacity-3 buffer.
	 */
	public static void main(String[] args){
		CyclicBuffer<Byte> cb=new CyclicBuffer<Byte>(5);
		cb.add(new Byte[]{(byte)1,(byte)2,(byte)3});
		System.out.println("1=="+cb.peek());
		System.out.println("1=="+cb.peek());
		System.out.println("2=="+cb.indexOf((byte)3));
		System.out.println("-1=="+cb.indexOf((byte)4));
		System.out.println("1=="+cb.poll());
		System.out.println("2=="+cb.poll());
		System.out.println("3=="+cb.poll());
		System.out.println("null=="+cb.poll());
		cb.add(new Byte[]{(byte)1,(byte)2,(byte)3});
		System.out.println("1=="+cb.poll());
		System.out.println("2=="+cb.poll());
		System.out.println("3=="+cb.poll());
		System.out.println("null=="+cb.poll());
		cb.add(new Byte[]{(byte)1,(byte)2,(byte)3});
		cb.add(new Byte[]{(byte)4,(byte)5,(byte)6});
		System.out.println("1=="+cb.poll());
		System.out.println("2=="+cb.poll());
		System.out.println("3=="+cb.poll());
		System.out.println("4=="+cb.poll());
		System.out.println("5=="+cb.poll());
		System.out.println("null=="+cb.poll());
		cb.add(new Byte[]{(byte)1,(byte)2,(byte)3,(byte)4,(byte)5});
		Object[] bb=cb.poll(5);
		System.out.println("classtype: "+bb.getClass().getName());
		System.out.println("classtype: "+bb[0].getClass().getName());
		System.out.println("1=="+bb[0]);
		System.out.println("2=="+bb[1]);
		System.out.println("3=="+bb[2]);
		System.out.println("4=="+bb[3]);
		System.out.println("5=="+bb[4]);
		System.out.println("null=="+cb.poll());
		cb=new CyclicBuffer<Byte>(3);
		cb.add(new Byte[]{(byte)1,(byte)2,(byte)3});
		cb.add(new Byte((byte)4));
		bb=cb.poll(3);
		System.out.println("2=="+bb[0]);
		System.out.println("3=="+bb[1]);
		System.out.println("4=="+bb[2]);
		System.out.println("null=="+cb.poll());
	}

}
