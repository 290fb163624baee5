/*
 * Records values with timestamps in two parallel CyclicArray instances of the same depth, filled
 * together under the lock so that one relative index addresses both a value and its time. Lookups
 * scan the times with getIndex and then read the matching values.
 */
package com.welmevio.util;

import java.util.ArrayList;
import java.util.List;

public class HistoryTree<E> {

	private CyclicArray<E> events;
	private CyclicArray<Long> times;
	
	/**
	 * Largest timestamp ever added; it is not lowered when old entries drop out.
	 */
	private long maxTs = Long.MIN_VALUE;

	public HistoryTree(int depth){
		events=new CyclicArray<E>(depth);
		times=new CyclicArray<Long>(depth);
	}

	public synchronized void add(E e,long ts){
		events.add(e);
		times.add(ts);
		if(ts>maxTs){
			maxTs = ts;
		}
	}

	public int getSize(){
		return events.getSize();
	}

	public synchronized E get(int index){
		return events.get(index);
	}

	public synchronized E get(long ts){
		int index=getIndex(ts,true);
		// 1 is the no-match marker from getIndex, since valid relative indexes are never positive.
		if(index==1){
			return null;
		}
		return get(index);
	}

	public synchronized List<E> get(long ts1,long ts2){
		if(ts1>ts2 || ts1>maxTs){
			return new ArrayList<E>();
		}
		List<E> l=new ArrayList<E>();
		Object[] oo=new Object[]{};
		int start=getIndex(ts2,true);
		int end=getIndex(ts1,false);
		if(start==1){
			return new ArrayList<E>();
		}
		// With no entry at or after ts1, the range runs to the oldest entry.
		if(end==1){
			end=-(getSize()-1);
		}
		// Example with times 1000, 2000, 3000 and range 1100..1200: start is -2 (1000) and end is
		// -1 (2000), so the length is -2+1+1 = 0 and the list is empty.
		oo=events.get(start,(start-end+1));
		for(Object o:oo){
			l.add((E)o);
		}
		return l;
	}

	/**
	 * Finds the relative index (0 to -(size-1)) of the newest entry with time &lt;= ts when low,
	 * or of the oldest entry with time &gt;= ts otherwise. Returns 1 if none matches.
	 */
	private int getIndex(long ts,boolean low){
		long t;
		if(low){
			for(int i=0;i<events.getSize();i++){
				t=times.get(-i).longValue();
				if(t<=ts){
					return -i;
				}
			}
		} else {
			for(int i=events.getSize()-1;i>=0;i--){
				t=times.get(-i).longValue();
				if(t>=ts){
					return -i;
				}
			}
		}
		return 1;
	}

	public static void main(String[] s){
		try {
			HistoryTree<String> ht=new HistoryTree<String>(50);
			ht.add("1000",1000L);
			ht.add("2000",2000L);
			ht.add("3000",3000L);
			System.out.println("index(1000): "+ht.get(1000L));
			System.out.println("index(2000): "+ht.get(2000L));
			System.out.println("index(3000): "+ht.get(3000L));
			System.out.println("index(500): "+ht.get(500L));
			System.out.println("index(4000): "+ht.get(4000L));
			System.out.println("L(900,3100): "+ht.get(900L,3100L));
			System.out.println("L(1000,1000): "+ht.get(1000L,1000L));
			System.out.println("L(900,1100): "+ht.get(900L,1100L));
			System.out.println("L(1000,3000): "+ht.get(1000L,3000L));
			System.out.println("L(1100,3100): "+ht.get(1100L,3100L));
			System.out.println("L(1100,2100): "+ht.get(1100L,2100L));
			System.out.println("L(1100,1200): "+ht.get(1100L,1200L));
			System.out.println("L(100,200): "+ht.get(100L,200L));
			System.out.println("L(3100,3200): "+ht.get(3100L,3200L));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

}
