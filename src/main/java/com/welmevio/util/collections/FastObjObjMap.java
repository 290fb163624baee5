package com.welmevio.util.collections;

import com.welmevio.util.MathUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.dramerio.util.StringUtil;

/**
 * High performance map implementation
 *
 */
public class FastObjObjMap<K, V> implements Map<K,V> {
  /**
   * Signalses the key is not used.
   */
  private static final Object FREE_KEY = new Object();
  
  /**
   * Signalses the key is removed.
   */
  private static final Object REMOVED_KEY = new Object();
  
  private static final boolean DEBUG = false ;
  
  /**
   * Keys and values
   */
  private Object[] m_data;

  /**
   * Fill factor used to compute the resize threshold.
   */
  private final float m_fillFactor;

  /**
   * Current map threshold.
   */
  private int m_threshold;

  /**
   * Current map size
   */
  private int m_size;

  /**
   * Mask to calculate the original position
   */
  private int m_mask;
  
  /**
   * Mask to caculate positions in m_data[].
   */
  private int m_mask2;

  /**
   * True if this map will remove eldest entries when a new entry added.
   * You can override method removeEldestEntry to configure which entries will
   * be removed.
   */
  private boolean m_offerRemoveEldest;

  /**
   * Array used to keep track of the order of the nodes when eldest removal
   * is enabled.
   * Three elements are used for each node in the following order
   * [pointer to previous node, pointer to next node, active] 
   */
  private int m_order[] ;
  
  /**
   * Keeps track of the initial position of m_order.
   */
  private int m_orderStart = -1 ;
  
  /**
   * Keeps track of the poisiton of the last node.
   */
  private int m_orderEnd = -1 ;
    
  public FastObjObjMap(int size) {
    this(size, 0.2f, false) ;
  }

  public FastObjObjMap(int size, float fillFactor) {
    this(size, fillFactor, false) ;
  }

  public FastObjObjMap(int size, boolean removeEldest) {
    this(size, 0.2f, removeEldest) ;
  }

  public FastObjObjMap(int size, float fillFactor, boolean removeEldest) {
    // Rejects fill factors outside (0, 0.3), so the table always has at least about three free
    // slots per stored key.
    if (fillFactor <= 0 || fillFactor >= 0.3) {
      throw new IllegalArgumentException("FillFactor must be in (0, 0.3)");
    }
    if (size <= 0) {
      throw new IllegalArgumentException("Size must be positive!");
    }
    // Keys sit at even indexes of m_data and their values at the following odd index, so m_data is
    // twice the slot count.
    final int capacity = MathUtil.arraySize(size, fillFactor) ;
    // m_mask yields a slot number; m_mask2 wraps a pointer into m_data, and stepping an even
    // pointer by 2 under it keeps it even.
    m_mask = capacity - 1;
    m_mask2 = capacity * 2 - 1;
    m_fillFactor = fillFactor;
    m_data = new Object[capacity * 2];
    Arrays.fill(m_data, FREE_KEY);
    // For example, a capacity of 64 with fill factor 0.2 gives a threshold of 12.
    m_threshold = (int) (capacity * fillFactor);
    m_offerRemoveEldest = removeEldest ;
    // Previous and next pointers are addressed by the same pointer as m_data; the active flags
    // follow them, one per slot, from m_data.length on.
    m_order = new int[capacity * 3] ;
  }

  @SuppressWarnings("unchecked")
  @Override
  public V get(Object key) {
    // Null keys are never stored, so a null lookup always misses.
    if (key == null) {
      return null ;
    }
    int ptr = (key.hashCode() & m_mask) << 1;
    Object k = m_data[ptr];

    // Only FREE_KEY ends a probe chain; a REMOVED_KEY slot is skipped so that keys stored past it
    // stay reachable.
    if (k == FREE_KEY) {
      return null ; // end of chain already
    }
    
    // The sentinels only equal themselves, so a sentinel never matches a caller's key here.
    if (k.equals(key)) {// we check FREE and REMOVED prior to this call
      return (V)m_data[ptr + 1];
    }

    final int startPtr = ptr ;
    do {
      ptr = (ptr + 2) & m_mask2 ; // that's next index
      // Probing stops after one full wrap, so a table with no FREE_KEY slot cannot loop forever.
      if (ptr == startPtr) {
        return null ;
      }
      
      k = m_data[ptr] ;
      if (k == FREE_KEY) {
        return null ; //end of chain
      }
    } while (!k.equals(key)) ;
    
    return (V)m_data[ptr+1];
  }
  
  @SuppressWarnings("unchecked")
  public V put(K key, V value) {
    // A null key is ignored: nothing is stored and null is returned.
    if (key == null) {
      return null ;
    }
    if (m_size >= m_threshold) {
      rehash(m_data.length * 2);
    }
    
    int ptr = getStartIndex(key) << 1 ;
    Object k = m_data[ptr];
    
    // Only a free home slot takes the key at once; past a removed one the key may sit further on.
    if (k == FREE_KEY) {//end of chain already
      m_data[ptr] = key;
      m_data[ptr + 1] = value;
      ++m_size;

      // Eviction bookkeeping runs after the new entry is in place, so removeEldestEntry sees the
      // grown size.
      if (m_offerRemoveEldest) {
        handleRemoveEldest(ptr, key, false) ;
      }
      return null;

    } else if (k.equals(key)) {//we check FREE and REMOVED prior to this call
      Object ret = m_data[ptr + 1];
      m_data[ptr + 1] = value;
      
      if (m_offerRemoveEldest) {
        handleRemoveEldest(ptr, key, true) ;
      }
      return (V)ret;
    }

    int firstRemoved = -1; //to store first position that has been removed    
    if (k == REMOVED_KEY) {
      firstRemoved = ptr ;
    }
    
    // Probes until a free slot or the same key is found; a new key takes the first removed slot
    // met, and coming back to that slot means a full wrap with no free slot.
    while (true) {// ptr is not FREE_KEY here and not the searching key as well
      ptr = (ptr + 2) & m_mask2; //that's next index
      k = m_data[ptr];
      if (k == FREE_KEY || ptr == firstRemoved) {//end of chain already
        if (firstRemoved != -1) {
          ptr = firstRemoved ;
        }
        m_data[ptr] = key;
        m_data[ptr + 1] = value;
        ++m_size;

        if (m_offerRemoveEldest) {
          handleRemoveEldest(ptr, key, false) ;
        }
        return null;
      } else if (k.equals(key)) { //we check FREE and REMOVED prior to this call
        Object ret = m_data[ptr + 1];
        m_data[ptr + 1] = value;
        
        if (m_offerRemoveEldest) {
          handleRemoveEldest(ptr, key, true) ;
        }
        return (V)ret;
      } else if (k == REMOVED_KEY && firstRemoved == -1) {
        firstRemoved = ptr ;
      }
    }
  }

  /**
   * Method used only to keep the record of the nodes that have been modified.
   */
  @SuppressWarnings("unchecked")
  private void handleRemoveEldest(final int index, K key, boolean removeExisting) {
    // An updated key is unlinked first and appended again below as the newest node.
    if (removeExisting) {
      unlink(index) ;
    }
    // Captures the head before appending, so the eviction candidate is the oldest node from before
    // this put.
    int indexToBeRemoved = m_orderStart ;
    
    // An empty order list gets this node as both head and tail, with no neighbours.
    if (m_orderStart == -1) {
      m_order[index] = -1 ;
      m_order[index+1] = -1 ;
      m_order[m_data.length + index/2] = 1 ;
      m_orderStart = index ;
      m_orderEnd = index ;
    } else if (m_orderEnd >= 0) {
      m_order[m_orderEnd+1] = index ;
      m_order[index] = m_orderEnd ;
      m_order[index+1] = -1 ;
      m_order[m_data.length + index/2] = 1 ;
      m_orderEnd = index ;
    }
    
    // The first node ever added has no older node to evict.
    if (indexToBeRemoved == -1) {
      return ;
    }

    K oldest = (K)m_data[indexToBeRemoved] ;
    if (m_order[m_data.length + indexToBeRemoved/2] == 0) {
      throw new IllegalStateException("NODE_NOT_ACTIVE") ;
    }
    if (oldest == FREE_KEY) {
      throw new IllegalStateException("FREE_KEY") ;
    }

    // Eviction only happens when a subclass returns true; the base class never evicts.
    if (removeEldestEntry(oldest)) {
      remove(oldest) ;
    }
  }

  /**
   * Takes the node at ptr out of the order list, moving the head or the tail when it is one.
   */
  private void unlink(int ptr) {
    int previous = m_order[ptr] ;
    int next = m_order[ptr+1] ;
    if (previous == -1) {
      m_orderStart = next ;
    } else {
      m_order[previous+1] = next ;
    }
    if (next == -1) {
      m_orderEnd = previous ;
    } else {
      m_order[next] = previous ;
    }
  }

  /**
   * Override this method to remove nodes from the map.
   */
  protected boolean removeEldestEntry(K key) {
    // Receives the oldest key in insertion order after each put; returning true removes it.
    return false ;
  }
  
  @SuppressWarnings("unchecked")
  public V remove(Object key) {
    if (key == null) {
      return null ;
    }
    
    int ptr = getStartIndex(key) << 1;

    Object k = m_data[ptr];
    
    V ret = null ;
    
    if (k == FREE_KEY) {
      return null;  // end of chain -- not found
    } else if (k.equals(key)) {
      //we check FREE prior to this call
      --m_size;
      // When the next slot is already FREE_KEY, any chain through this slot would end there
      // anyway, so the slot can be freed instead of marked removed.
      if (m_data[(ptr + 2) & m_mask2] == FREE_KEY) {
        m_data[ptr] = FREE_KEY;
      } else {
        m_data[ptr] = REMOVED_KEY;
      }
      
      ret = (V)m_data[ptr + 1] ;
      // The value is cleared so the map keeps no reference to it.
      m_data[ptr + 1] = null ;
      
      if (m_offerRemoveEldest) {
        // The active flag is cleared so that this node is no longer taken as the live head.
        m_order[m_data.length + ptr/2] = 0 ;
        unlink(ptr) ;
      }
      return ret ;
    }

    final int startPtr = ptr ;

    // This search stops only on a match or after a full wrap, not on FREE_KEY.
    do {
      ptr = (ptr + 2) & m_mask2 ; // that's next index calculation
      if (startPtr == ptr) {
        return null ;
      }
      
      k = m_data[ptr] ;
    } while (!k.equals(key)) ;

    //we check FREE prior to this call
    --m_size;
    if (m_data[(ptr + 2) & m_mask2] == FREE_KEY) {
      m_data[ptr] = FREE_KEY;
    } else {
      m_data[ptr] = REMOVED_KEY;
    }
    
    ret = (V)m_data[ptr + 1] ;
    m_data[ptr + 1] = null ;

    if (m_offerRemoveEldest) {
      m_order[m_data.length + ptr/2] = 0 ;
      unlink(ptr) ;
    }
    return ret ;
  }

  public int size() {
    return m_size;
  }

  @SuppressWarnings("unchecked")
  private void rehash(int newCapacity) {
    System.out.println("[REHASH] from "+m_mask+" to "+newCapacity / 2);
    // For example, growing m_data to 256 gives 128 slots, a mask of 127 and, at 0.2, a threshold
    // of 25.
    m_threshold = (int) (newCapacity / 2 * m_fillFactor);
    m_mask = newCapacity / 2 - 1;
    m_mask2 = newCapacity - 1;

    int oldCapacity = m_data.length;
    Object[] oldData = m_data;
    int[] oldOrder = m_order ;
    int oldStart = m_orderStart ;

    m_data = new Object[newCapacity];
    Arrays.fill(m_data, FREE_KEY);
    m_order = new int[newCapacity / 2 * 3] ;
    m_size = 0 ;
    m_orderStart = -1 ;
    m_orderEnd = -1 ;

    // Every entry is put again at its slot under the new mask; with eviction on, oldest first, so
    // that the order list is rebuilt in the same order.
    if (m_offerRemoveEldest) {
      for (int i = oldStart; i != -1; i = oldOrder[i + 1]) {
        put((K)oldData[i], (V)oldData[i + 1]);
      }
    } else {
      for (int i = 0; i < oldCapacity; i += 2) {
        Object oldKey = oldData[i];
        if (oldKey != FREE_KEY && oldKey != REMOVED_KEY) {
          put((K)oldKey, (V)oldData[i + 1]);
        }
      }
    }
  }

  /**
   * Returns a slot number, not a pointer; callers shift it left by one to index m_data.
   */
  public int getStartIndex(Object key) {
    return key.hashCode() & m_mask;
  }

  @Override
  public boolean isEmpty() {
    return m_size == 0 ;
  }

  @Override
  public boolean containsKey(Object key) {
    // A key stored with a null value counts as absent.
    return get(key) != null ;
  }

  @Override
  public boolean containsValue(Object value) {
    throw new RuntimeException("NOT_IMPLEMENTED") ;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m) {
    for (K k: m.keySet()) {
      put(k, m.get(k)) ;
    }
  }

  @Override
  public void clear() {
    // Keeps the current array length, so a map that has grown stays at its grown size after
    // clearing.
    m_mask = m_data.length/2 - 1 ;
    m_mask2 = m_data.length - 1 ;
    m_size = 0 ;
    m_orderStart = -1 ;
    m_orderEnd = -1 ;
    Arrays.fill(m_data, FREE_KEY);
  }

  @Override
  public Set<K> keySet() {
    return new KeySet<K>(this) ;
  }
  
  @Override
  public Collection<V> values() {
    throw new RuntimeException("NOT_IMPLEMENTED") ;
  }

  @Override
  public Set<java.util.Map.Entry<K, V>> entrySet() {
    throw new RuntimeException("NOT_IMPLEMENTED") ;
  }
  
  /**
   * Read-only view whose key array is a snapshot taken at construction; later map changes are not
   * seen by iteration, while contains asks the live map.
   */
  static class KeySet<K> implements Set<K> {
    private FastObjObjMap<K, ?> map ;
    private K[] keys = null ;
    private int keySize = 0 ;
    
    @SuppressWarnings("unchecked")
    KeySet(FastObjObjMap<K, ?> map) {
      this.map = map ;
      init() ;
    }
    
    private void init() {
      int counter = 0 ;
      // Sized to the slot count, which bounds the number of live keys.
      keys = (K[])new Object[map.m_data.length/2] ;
      for (int i=0, n=map.m_data.length; i<n; i+=2) {
        if (map.m_data[i] != FREE_KEY && map.m_data[i] != REMOVED_KEY) {          
          keys[counter++] = (K)map.m_data[i] ;
        }
      }
      
      keySize = counter ;
    }
    
    @Override
    public int size() {
      return keySize ;
    }
    
    @Override
    public boolean isEmpty() {
      return keySize == 0 ;
    }

    @Override
    public boolean contains(Object o) {
      return map.containsKey(o) ;
    }

    @Override
    public Iterator<K> iterator() {
      return new KeySetIterator<K>(keys, keySize) ;
    }

    @Override
    public Object[] toArray() {
      throw new RuntimeException("FastObjObjMap_NOT_IMPLEMENTED") ;
    }

    @Override
    public <T> T[] toArray(T[] a) {
      throw new RuntimeException("FastObjObjMap_NOT_IMPLEMENTED") ;
    }

    @Override
    public boolean add(K e) {
      throw new IllegalArgumentException("FastObjObjMap_IMMUTABLE_SET") ;
    }

    @Override
    public boolean remove(Object o) {
      throw new IllegalArgumentException("FastObjObjMap_IMMUTABLE_SET") ;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
      throw new RuntimeException("FastObjObjMap_NOT_IMPLEMENTED") ;
    }

    @Override
    public boolean addAll(Collection<? extends K> c) {
      throw new IllegalArgumentException("FastObjObjMap_IMMUTABLE_SET") ;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
      throw new RuntimeException("FastObjObjMap_NOT_IMPLEMENTED") ;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
      throw new IllegalArgumentException("FastObjObjMap_IMMUTABLE_SET") ;
    }

    @Override
    public void clear() {
      throw new IllegalArgumentException("FastObjObjMap_IMMUTABLE_SET") ;
    }
  }
  
  /**
   * Uses null as the end marker, which works because the map never holds null keys.
   */
  static class KeySetIterator<K> implements Iterator<K> {
    K next = null ;
    int counter = 0 ;
    private K[] keys ;
    private int keySize ;
    
    KeySetIterator(K[] keys, int keySize) {
      this.keys = keys ;
      this.keySize = keySize ;
      next = getNext() ;
    }

    private K getNext() {
      if (counter < keySize) {
        return keys[counter++] ;
      } else {
        return null ;
      }
    }
    
    @Override
    public boolean hasNext() {
      return next != null ;
    }

    @Override
    public K next() {
      if (next == null) {
        throw new NoSuchElementException() ;
      }
      
      K ret = next ;
      next = getNext() ;
      
      return ret ;
    }
  }
  
  /**
   * Walks the live m_data array directly, stepping over sentinels by even index.
   */
  static class KeyIterator<K> implements Iterator<K> {
    K next = null ;
    int kIndex = 0 ;
    
    private FastObjObjMap<K, ?> map ;
    
    KeyIterator(FastObjObjMap<K, ?> map) {
      this.map = map ;
      next = getNext() ;
    }
    
    @SuppressWarnings("unchecked")
    private K getNext() {
      while (kIndex < map.m_data.length) {
        if (map.m_data[kIndex] != FREE_KEY && map.m_data[kIndex] != REMOVED_KEY) {
          kIndex +=2 ;
          return (K)map.m_data[kIndex-2] ;
        }
        kIndex+=2 ;
      }
      
      return null ;
    }
    
    @Override
    public boolean hasNext() {
      return next != null ;
    }

    @Override
    public K next() {
      if (next == null) {
        throw new NoSuchElementException() ;
      }
      
      K ret = next ;
      next = getNext() ;
      
      return ret ;
    }
  }
  
  /**
   * Demo and timing run comparing this map with LinkedHashMap on a million random keys.
   */
  public static void main(String[] args) {
    try {
      Map<String, String> m = new FastObjObjMap<String, String>(30, true) ;
      m.put("1", "1") ;
      m.put("2", "2") ;
      m.put("3", "3") ;
      m.put("4", "4") ;
      m.put("8", "8") ;
      m.put("9", "9") ;
      
      System.out.println("1 "+m.get("1")) ;
      System.out.println("9 "+m.get("9")) ;
      System.out.println("END") ;
      
      long j = 10000 ;
      while (j-- > 0) {
        m.put(""+j, "") ;
      }
      
      m = new FastObjObjMap<String, String>(3000, true) ;
      int i = 0 ;
      try {
        long ts = System.nanoTime() ;
        for (i=0; i<1000*1000; i++) {
          if (i == 8190) {
           System.out.println() ;
          }
          m.put("0000000000000000000"+StringUtil.generateRandomString("0123456789ABCDEF", 8), "") ;
          m.get("0000000000000000000"+StringUtil.generateRandomString("0123456789ABCDEF", 8)) ;
          if (i % 10000 == 0) {
            System.out.println("index["+((System.nanoTime()-ts)/(1000*1000))+" ms] "+i) ;
            ts = System.nanoTime() ;
          }
        }
      } catch (Exception e) {
        e.printStackTrace() ;
        System.out.println("Index: "+i) ;
      }
      
      m = new LinkedHashMap<String, String>(3000) ;
      i = 0 ;
      try {
        long ts = System.nanoTime() ;
        for (i=0; i<1000*1000; i++) {
          if (i == 8190) {
           System.out.println() ;
          }
          m.put("0000000000000000000"+StringUtil.generateRandomString("0123456789ABCDEF", 8), "") ;
          m.get("0000000000000000000"+StringUtil.generateRandomString("0123456789ABCDEF", 8)) ;
          if (i % 10000 == 0) {
            System.out.println("index["+((System.nanoTime()-ts)/(1000*1000))+" ms] "+i) ;
            ts = System.nanoTime() ;
          }
        }
      } catch (Exception e) {
        e.printStackTrace() ;
        System.out.println("Index: "+i) ;
      }
      
    } catch (Exception e) {
      e.printStackTrace() ;
    }
  }
}
