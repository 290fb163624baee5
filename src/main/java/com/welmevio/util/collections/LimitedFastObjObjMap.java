/*
 * Keeps at most maxSize entries by evicting the oldest key. A positive maxSize turns on the base
 * map's insertion-order list, and after each put the base map asks removeEldestEntry whether to
 * remove the head of that list.
 */
package com.welmevio.util.collections;

import java.util.Map;

public class LimitedFastObjObjMap <K, V> extends FastObjObjMap<K, V> {
  private int maxSize ;
  
  public LimitedFastObjObjMap(int initialCapacity, int maxSize) {
    // A maxSize of zero or less leaves order tracking off, so removeEldestEntry is never
    // consulted.
    super(initialCapacity, 0.2f, maxSize > 0) ;
    this.maxSize = maxSize ;
  }

  protected boolean removeEldestEntry(K key) {
    // The base map counts the new key before calling this, so with maxSize 8 the ninth distinct
    // put sees size 9, and the oldest key is removed, bringing the size back to 8.
    return (maxSize > 0 && this.size() > maxSize ) ;
  } 

  public static void main(String[] args) {
    try {
      Map<String, String> m = new LimitedFastObjObjMap<String, String>(16, 8) ;
      m.put("1", "1") ;
      System.out.println("Added value. Size: "+m.size()) ;
      m.put("2", "2") ;
      System.out.println("Added value. Size: "+m.size()) ;
      m.put("3", "3") ;
      System.out.println("Added value. Size: "+m.size()) ;
      m.put("4", "4") ;
      System.out.println("Added value. Size: "+m.size()) ;
      m.put("5", "5") ;
      System.out.println("Added value. Size: "+m.size()) ;
      m.put("6", "6") ;
      System.out.println("Added value. Size: "+m.size()) ;
      m.put("7", "7") ;
      System.out.println("Added value. Size: "+m.size()) ;
      m.put("8", "8") ;
      System.out.println("Added value. Size: "+m.size()) ;
      m.put("9", "9") ;
      System.out.println("Added value. Size: "+m.size()) ;

      m.remove("2") ;
    } catch (Exception e) {
      e.printStackTrace() ;
    }
  }
}
