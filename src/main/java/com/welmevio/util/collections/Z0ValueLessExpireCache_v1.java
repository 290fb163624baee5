/*
 * Keeps a set of keys that each expire after their own time-to-live, held in a linear-probing hash
 * table whose slot count is twice the power of two at or above maxCapacity. Each key sits in keys,
 * and its insertion time and ttl sit in ts at the same index. Adds and lookups probe from the hash
 * slot until they reach a match, an empty slot, or the start again. Expired keys are reused on
 * add, dropped on contains, and evicted one at a time when size passes maxCapacity. Removals call
 * compactChain so that later chain members stay reachable. The nested IntLinkedList is a separate
 * ring buffer of ints that main exercises and times.
 */
package com.welmevio.util.collections;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.hashing.HashUtil;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.dramerio.util.CacheException;
import net.dramerio.util.ValueLessCache;

import org.agrona.BitUtil;

public class Z0ValueLessExpireCache_v1<K> implements ValueLessCache<K>{

  
  /**
   * The single-argument constructor uses this as maxCapacity, which gives a table of 2048 slots.
   */
  public final static int DEFAULT_INITIAL_CAPACITY = 1024;
  /**
   * Counts occupied slots, including expired keys that have not been removed yet, so it always
   * equals the number of non-null entries in keys.
   */
  private int size;
  /**
   * The length is a power of two, so length - 1 serves as the probe mask.
   */
  private Object[] keys;
  // per slot: [0] = insertion time (ns), [1] = ttl (ns); a ttl of 0 counts as expired
  private long[][] ts;
  private final long defTTLNs;
  /**
   * One shared instance: each call to iterator() resets and hands out the same object, so two
   * iterations cannot run at the same time.
   */
  private final KeyIterator<K> iterator;
  /**
   * Inserting past this size tries to evict one expired entry, but size stays above it when no
   * expired entry is found.
   */
  private final int maxCapacity;
  
  
  public Z0ValueLessExpireCache_v1(long ttlNs) {
    this(DEFAULT_INITIAL_CAPACITY,ttlNs);
  }
  
  @SuppressWarnings("unchecked")
  public Z0ValueLessExpireCache_v1(int maxCapacity, long ttlNs) {
    // ttl must be zero or more, and a ttl of 0 makes the key expired at once.
    AssertUtil.assertGreaterThan(ttlNs, -1L);
    this.size = 0;
    // For maxCapacity 1000, the next power of two is 1024, so the table gets 2048 slots and
    // capacity() reports 1024.
    int capacity = BitUtil.findNextPositivePowerOfTwo(maxCapacity) << 1;
    this.keys = new Object[capacity];
    this.ts = new long[capacity][2];
    this.defTTLNs = ttlNs;
    this.maxCapacity = maxCapacity;
    this.iterator = new KeyIterator(keys);
  }
  
  @Override
  public boolean add(Object value) {
    return add(value,defTTLNs);
  }

  @Override
  public boolean add(Object key, long ttlNs) throws CacheException{
    // Returns false when the key is already present, even if it has expired, after restarting its
    // time and ttl; it returns true when the key is stored.
    int mask = this.keys.length - 1;
    
    Object[] keys = this.keys;
    long[][] ts = this.ts;
    
    // HashUtil.hash yields a long, and masking keeps only the low bits that index the table.
    int index = (int)(HashUtil.hash(key) & mask);
    int startIndex = index;
    int dead = -1;
    
    do{
      if(keys[index] == null){
        break;
      }
      
      if(equals(keys[index], key)){
        ts[index][0] = System.nanoTime();
        ts[index][1] = ttlNs;
        return false;
      }
      
      // The first expired occupant is kept for the key unless the key is found further on.
      // Subtracting nanoTime values keeps the comparison valid across counter wrap-around.
      if (dead == -1 && (ts[index][1] == 0 || (System.nanoTime() - ts[index][0]) > ts[index][1])) {
        dead = index;
      }
      
      index = next(index,mask);
      
      // A full circle with no empty slot means every slot is occupied.
      if(index == startIndex){
        break;
      }
    }while(true);
    
    // The expired occupant is overwritten in place; the slot stays occupied, so size is not
    // incremented.
    if (dead != -1) {
      keys[dead] = key;
      ts[dead][0] = System.nanoTime();
      ts[dead][1] = ttlNs;
      return true;
    }
    
    // Reached only when the table is full and no slot along the probe has expired.
    if(index == startIndex && keys[index] != null){
      throw new CacheException();
    }
    
    keys[index] = key;
    ts[index][0] = System.nanoTime();
    ts[index][1] = ttlNs;
    
    ++size;
    
    // With maxCapacity 1000, the insert that makes size 1001 scans at most 1001 slots after the
    // new one and removes the first expired key it finds, so size drops back to 1000.
    if(size > maxCapacity){
      index = next(index,mask);
      
      int counter = size;
      while(counter-- > 0){
        if(keys[index] != null && (ts[index][1] == 0 || ((System.nanoTime() - ts[index][0]) > ts[index][1])) ) {
          removeEntry(index,true);
          return true;
        } else{
          index = next(index,mask);
        }
      }
    }
    
    return true;
  }
  
  /**
   * Only the key is cleared; the stale ts values stay in place until the next insert into that
   * slot overwrites them.
   */
  private void removeEntry(int index,boolean compactChain){
    keys[index] = null;
    
    if(compactChain){
      compactChain(index);  
    }
    
    --size;
  }
  
  /**
   * Byte arrays are compared by content, because their own equals only checks identity; o1 is
   * always the stored, non-null key.
   */
  private boolean equals(Object o1,Object o2){
    if(o1 instanceof byte[]){
      return ByteUtil.isEquals((byte[])o1, (byte[])o2);
    }
    return o1.equals(o2);
  }
  
  
  @Override
  public boolean remove(Object key) {
    Object[] keys = this.keys;
    
    int mask = keys.length - 1;
    int index = (int)(HashUtil.hash(key) & mask);
    final int start = index;
    // A probe chain ends at the first empty slot or back at its start. Removal ignores expiry, so
    // expired keys are removed and counted too.
    while(keys[index] != null){
      if(equals(keys[index], key)){
        keys[index] = null;
        // This has to run before any further probe, because a probe would otherwise stop at the
        // new hole and miss keys placed after it.
        compactChain(index);
        --size;
        return true;
      }
      index = next(index,mask);
      if(index == start){
        break;
      }
    }
    
    return false;
  }
  
  private static int next(int index,int mask) {
    return (index + 1) & mask;
  }
  
  // Shifts following entries of the probe chain back into the freed slot
  private void compactChain(int deleteIndex) {
    Object[] keys = this.keys;

    int mask = keys.length - 1;

    int index = deleteIndex;
    // The scan stops at the first empty slot, because that is where the probe chain ends.
    while(true){
      index = next(index,mask);

      if (keys[index] == null) {
        return;
      }

      int hash = (int)(HashUtil.hash(keys[index]) & mask);
      // The entry moves into the hole only if its home slot lies outside the cyclic range
      // (deleteIndex, index]. With 8 slots and a hole at 3, an entry at 4 with home 3 moves, while
      // an entry at 5 with home 5 stays. With a hole at 6, an entry at 1 with home 5 moves.
      if ((index < hash && (hash <= deleteIndex || deleteIndex <= index))
          || (hash <= deleteIndex && deleteIndex <= index)) {
        keys[deleteIndex] = keys[index];
        ts[deleteIndex][0] = ts[index][0];
        ts[deleteIndex][1] = ts[index][1];
        keys[index] = null;
        
        // The vacated slot becomes the new hole, and the scan continues looking for entries that
        // can fill it.
        deleteIndex = index;
      }
    }
  }
  
  
  @Override
  public boolean addIfAbsent(Object key) throws CacheException {
    return addIfAbsent(key, defTTLNs);
  }
 
  @Override
  public boolean addIfAbsent(Object key,long ttlNs) throws CacheException {
    return addIfAbsent(key, ttlNs, System.nanoTime());
  }

  /**
   * Both the liveness check and the time stamp use nowNanos, but the eviction scan below reads
   * System.nanoTime(). Unlike add, it does not reuse expired non-matching slots along the probe.
   */
  public boolean addIfAbsent(Object key,long ttlNs, long nowNanos) throws CacheException {
    Object[] keys = this.keys;
    long[][] ts = this.ts;
    
    int mask = keys.length - 1;
    int index = (int) (HashUtil.hash(key) & mask);
    int startIndex = index;
    
    do{
      if (keys[index] == null) {
        break;
      }

      if (equals(keys[index], key)) {
        // A live match returns false and is left unchanged; an expired match gets a fresh time and
        // ttl and counts as added.
        if (ts[index][1] != 0 && (nowNanos - ts[index][0]) <= ts[index][1]) {
          return false;
        } else {
          ts[index][0] = nowNanos;
          ts[index][1] = ttlNs;
          return true;
        }
      }

      index = next(index,mask);

      if (index == startIndex) {
        break;
      }
    }while(true);
    
    // The table is full and the key was not found along the whole circle.
    if (index == startIndex && keys[index] != null) {
      throw new CacheException();
    }

    keys[index] = key;
    ts[index][0] = nowNanos;
    ts[index][1] = ttlNs;
    
    ++size;

    // Same eviction as in add: at most one expired entry is removed after the new slot.
    if (size > maxCapacity) {
      index = next(index, mask);

      int counter = size;
      while(counter-- > 0){
        if (keys[index] != null && (ts[index][1] == 0 || ((System.nanoTime() - ts[index][0]) > ts[index][1]))) {
          removeEntry(index,true);
          return true;
        } else {
          index = next(index, mask);
        }
      }
    }
    return true;
  }

  @Override
  public boolean contains(Object key) {
    Object[] keys = this.keys; 
    long[][] ts  = this.ts;
    
    int mask = keys.length - 1;
    int index = (int) (HashUtil.hash(key) & mask);
    final int start = index;

    // Stops at an empty slot, a match, or back at the start of a full table.
    do{
      if (keys[index] == null) {
        return false;
      }

      if (equals(keys[index], key)) {
        // A match counts only while it is alive; an expired match is removed here, so contains can
        // change size.
        if (ts[index][1] != 0 && (System.nanoTime() - ts[index][0]) <= ts[index][1]) {
          return true;
        } else {
          removeEntry(index,true);
          return false;
        }
      }

      index = next(index, mask);
    }while(index != start);
    // Reached only when the table is full and the key is absent.
    return false;
  }

  @Override
  public int size() {
    return this.size;
  }

  @Override
  public boolean isEmpty() {
    return this.size == 0;
  }

  public int capacity(){
    // Half of the table length, which is the power of two at or above maxCapacity.
    return this.keys.length >>> 1;
  }
  
  @Override
  public void clear() {
    // Only the keys are nulled; the ts rows keep old values until inserts overwrite them.
    Arrays.fill(this.keys,null);
    this.size = 0; 
  }

  @Override
  public boolean addAll(Collection<? extends K> coll) {
    // Every element is added, because |= does not short-circuit, and the result is true if any
    // single add returned true.
    return conjunction(coll, this::add);
  }

  @Override
  public boolean containsAll(Collection<?> coll) {
    // Each contains call may remove expired keys, so this check can shrink the cache.
    for (Object o : coll) {
      if (!contains(o)) return false;
    }
    return true;
  }

  @Override
  public boolean removeAll(Collection<?> coll) {
    return conjunction(coll, this::remove);
  }

  private static <T> boolean conjunction(Collection<T> collection, Predicate<T> predicate) {
    Objects.requireNonNull(collection);
    boolean acc = false;
    for (T t : collection) acc |= predicate.test(t);
    return acc;
  }

  @Override
  public KeyIterator<K> iterator() {
    iterator.reset();
    return iterator;
  }
  
  @Override
  public String toString() {
    return stream().map(x -> x.toString()).collect(Collectors.joining(",", "{", "}"));
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] toArray(T[] into) {
    // Every non-null slot is type-checked, including expired keys, before anything is copied.
    Objects.requireNonNull(into, "into");
    Class<?> componentType = into.getClass().getComponentType();
    for (Object key : keys) {
      if (key != null && !componentType.isInstance(key)) {
        throw new ArrayStoreException("Cannot store " + key.getClass().getName() + " in array of type " + componentType);
      }
    }
    int size = this.size;
    // When into is large enough it is reused as is, and cells past size keep their old contents;
    // for example, with size 3 and a length of 5, cells 3 and 4 are untouched.
    T[] arrayCopy = into.length >= size ? into : (T[]) Array.newInstance(componentType, size);
    copyValues(arrayCopy);
    return arrayCopy;
  }

  @Override
  public Object[] toArray() {
    // The iterator visits every non-null slot, which matches size, so the array is filled exactly.
    Object[] arrayCopy = new Object[size];
    copyValues(arrayCopy);
    return arrayCopy;
  }

  private void copyValues(Object[] arrayCopy) {
    // This resets the shared iterator, which disrupts any iteration a caller has in progress.
    KeyIterator<K> iterator = iterator();
    int i = 0;
    while (iterator.hasNext()) {
      arrayCopy[i] = iterator.next();
      ++i;
    }
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    else if (other instanceof Z0ValueLessExpireCache_v1) {
      Z0ValueLessExpireCache_v1 otherSet = (Z0ValueLessExpireCache_v1) other;
      // Checks that this cache contains every key of the other one, and those contains calls may
      // remove expired keys from this cache.
      return otherSet.size == this.size && containsAll(otherSet);
    } else {
      return false;
    }
  }
  
  @Override
  public int hashCode() {
    // The sum does not depend on slot order, and expired keys are included.
    int h = 0;
    for (Object key : keys) {
      if (key != null) h += (int) HashUtil.hash(key);
    }
    return h;
  }
  
  @Override
  public boolean retainAll(Collection<?> coll) {
    throw new UnsupportedOperationException("Not implemented");
  }
  
  @Override
  public long getDefaultLife() {
    return defTTLNs;
  }
  
  /**
   * Walks the table backwards, starting from the slot just before a hole and wrapping around until
   * it reaches that hole, so each slot is read once. Iterator's default remove is not overridden.
   */
  static class KeyIterator<K> implements Iterator<K>{
    private int positionCounter;
    private int stopCounter;
    private Object[] keys;
    
    public KeyIterator(Object[] keys) {
      reset(keys);
    }
    
    void reset(){
      reset(keys);
    }
    
    void reset(Object[] keys) {
      this.keys = keys;
      int length = keys.length;
      int i = length;
      // With 8 slots, slot 7 filled and the first hole at 2, stopCounter is 2 and positionCounter
      // is 10. The visit order is then slots 1, 0, 7, 6, 5, 4, 3 and 2.
      if (keys[length - 1] != null) { // wrapped around, search for hole
        i = 0;
        for (int size = length; i < size && keys[i] != null; i++);
      }
      stopCounter = i;
      positionCounter = i + length;
    }
    
    protected int position() {
        return positionCounter & (keys.length - 1);
    }
    
    @Override
    public boolean hasNext() {
      // Looks ahead from the current position without moving it.
      Object[] values = keys;
      int mask = values.length - 1;
      for (int i = positionCounter - 1; i >= stopCounter; i--) {
          int index = i & mask;
          if (values[index] != null) {
              return true;
          }
      }
      return false;
    }

    protected void findNext() {
      Object[] values = keys;
      int mask = values.length - 1;
      for (int i = positionCounter - 1; i >= stopCounter; i--) {
          int index = i & mask;
          if (values[index] != null) {
              // The next scan starts one below this position, so a found slot is never returned
              // twice.
              positionCounter = i;
              return;
          }
      }
      throw new NoSuchElementException();
    }

    @Override
    public K next() {
      return nextValue();
    }
    
    public K nextValue() {
      findNext();
      return (K) keys[position()];
    }
    
  }
  
  static class Node{
    
  }
  
  /**
   * A fixed-size ring of non-negative ints in a power-of-two array. A value of -1 marks an empty
   * cell, firstNode is the oldest cell and lastNode the newest; a capacity of 10 becomes 16 cells.
   */
  static class IntLinkedList {
   
    final static int FULL = -2;
    
    int[] list;
    
    final int mask;
    
    int size; //actual elements on memory 
    
    int firstNode;
    
    int lastNode;
    
    IntLinkedList(int capacity){
      int realcapacity = MathUtil.findNextPositivePowerOfTwo(capacity);
      list = new int[realcapacity];
      mask = realcapacity - 1;
      size = 0;
      for (int i = 0; i < list.length; i++) {
        list[i] = -1;
      }
      firstNode = -1;
      lastNode = -1;
    }
    
    /**
     * Returns -1 when empty. The cell is marked empty, and firstNode advances.
     */
    int removeOldest() {
      if(size == 0) return -1;
      int lastvalue = list[firstNode];
      list[firstNode] = -1;
      // Advancing through the mask wraps from the last cell back to 0.
      firstNode = (++firstNode) & mask; 
      size--;
      return lastvalue;
    }
    
    void addFirst(int value) {
      AssertUtil.notAllowed();
    }
    
    void addLast(int value) {
      AssertUtil.assertGreaterOrEqualsThan(value, 0L);
      AssertUtil.assertLessThan(size, list.length); 
      if(size==0) {
        // An empty list always restarts at cell 0, wherever firstNode was left.
        list[0] = value;
        firstNode = 0;
        lastNode = 0;
      } else {
        lastNode = (++lastNode) & mask;
        list[lastNode] = value;
      }
      size++;
    }
    
    void removeAndAddLast(int value) {
      AssertUtil.assertGreaterOrEqualsThan(value, 0L);
      // Moves an existing value to the newest end; a value that is not present is simply appended.
      remove(value);
      if(lastNode==FULL) throw new RuntimeException();
      AssertUtil.assertLessThan(size, list.length); 
      if(size==0) {
        list[0] = value;
        firstNode = 0;
        lastNode = 0;
      } else {
        lastNode = (++lastNode) & mask;
        list[lastNode] = value;
      }
      size++;
    }
    
    void addAfter(int value) {
      AssertUtil.notAllowed();
    }
    
    void addBefore(int value) {
      AssertUtil.notAllowed();
    }
    
    boolean remove(int value) {
      if(size == 0) return false;
      // Walks size cells from firstNode, wrapping with the mask.
      for (int n = 0, i = firstNode; n < size; n++, i = (i + 1) & mask) {
        if(list[i]==value) {
          if(i==lastNode) { //LastNode:
            list[lastNode]=-1;
            // When lastNode is 0, decrementing through the mask wraps it to the last cell.
            lastNode = (--lastNode) & mask;
          } else
          if(i==firstNode) { //FirstNode:
            list[firstNode]=-1;
            firstNode = (++firstNode) & mask;
          } else
          if(i>firstNode) { //Middle left:
            // Shifts the cells between firstNode and the removed one right by one to close the
            // gap, keeping their order. For [2,4,6,8] at 0..3, removing 4 gives [-1,2,6,8] with
            // firstNode at 1.
            System.arraycopy(list, firstNode, list, (firstNode+1), i - firstNode);
            list[firstNode]=-1;
            firstNode = (++firstNode) & mask;
          } else
          if(lastNode>i) { //Middle right:
            // Used when the removed cell is in the part after the wrap: later cells shift left by
            // one, and lastNode moves back.
            System.arraycopy(list, (i+1), list, i, lastNode - i);
            list[lastNode]=-1;
            lastNode = (--lastNode) & mask;
          }
          size--;
          return true;
        }
      }
      return false;
    }
    
    @Override
    public String toString() {
      // Prints the raw cells, including the -1 markers and the cells outside the live range.
      return Arrays.toString(list);
    }
    
    public void clear() {
      size = 0;
      for (int i = 0; i < list.length; i++) {
        list[i] = -1;
      }
      firstNode = -1;
      lastNode = -1;
    }
    
  }
  
  /**
   * Adds, removes and moves values in small lists and prints each state, then times
   * removeAndAddLast, removeOldest and addLast over 2048 values for 10000 rounds and prints the
   * nanoseconds per operation.
   */
  public static void main(String[] args) {
    
    try {
      
      IntLinkedList list = new IntLinkedList(16);
      
      list.addLast(2);
      System.out.println("addLast(2): "+list);
      list.addLast(4);
      System.out.println("addLast(4): "+list);
      list.addLast(6);
      System.out.println("addLast(6): "+list);
      list.addLast(8);
      System.out.println("addLast(8): "+list);
      list.addLast(10);
      System.out.println("addLast(10): "+list);
      list.addLast(12);
      System.out.println("addLast(12): "+list);
      list.addLast(14);
      System.out.println("addLast(14): "+list);
      list.addLast(16);
      System.out.println("addLast(16): "+list);
      list.addLast(18);
      System.out.println("addLast(18): "+list);
      try {
        // Nine values are already held in 16 cells, so only seven more fit; an
        // IllegalArgumentException from the adds ends the loop and prints a message.
        for (int i = 1; i < 100; i++) {
          list.addLast(i);
        }
      }catch (IllegalArgumentException e) {
        System.out.println("Max exceeded");
      }
      System.out.println("Current list: "+list);
      list.removeAndAddLast(8);
      System.out.println("removeAndAddLast(8): "+list);
      list.remove(4);
      System.out.println("remove(4): "+list);
      list.remove(10);
      System.out.println("remove(10): "+list);
      list.addLast(33);
      System.out.println("addLast(33): "+list);
      
      list.clear();
      // Fills 15 of the 16 cells, leaving room for the append inside removeAndAddLast.
      for (int i = 1; i < list.list.length; i++) {
        list.addLast(i);
        System.out.println("addLast(33): "+list);
      }
      
      for (int i = 0; i < 10000; i++) {
        for (int j = 1; j < list.list.length; j++) {
          list.removeAndAddLast(j);
        }
      }
      
      int size      = 2048;
      list = new IntLinkedList(size);
      
      long iterations = 10000;
      
      long ts = System.nanoTime();
      for (long l = 0; l < iterations; l++) {
        for (int i = 0; i < size; i++) {
          // The first round fills the list to 2048 values; later rounds remove each value before
          // appending it, so the list never grows past that.
          list.removeAndAddLast(i);
        }
      }
      ts = System.nanoTime() - ts;
      System.out.println("Total time removeAndAddLast cache: " +ts + " time/cycle "+(ts/(iterations*size)));

      ts = System.nanoTime();
      for (long l = 0; l < iterations; l++) {
        for (int i = 0; i < size; i++) {
          // After the first 2048 calls the list is empty, and each further call returns -1 at
          // once.
          list.removeOldest();
        }
      }
      ts = System.nanoTime() - ts;
      System.out.println("Total time removeOldest cache: " +ts + " time/cycle "+(ts/(iterations*size)));

      list.clear();
      ts = System.nanoTime();
      for (long l = 0; l < iterations; l++) {
        for (int i = 0; i < size; i++) {
          list.addLast(i);
        }
        // Clearing after each round keeps the adds within capacity.
        list.clear();
      }
      ts = System.nanoTime() - ts;
      System.out.println("Total time addLast cache: " +ts + " time/cycle "+(ts/(iterations*size)));
      
    }catch (Exception e) {
      e.printStackTrace();
    }
  }
  
}
