/*
 * Keeps byte-array keys mapped to values, each with its own time-to-live in nanoseconds, in an
 * open-addressing hash table with linear probing over parallel slot arrays. Lookups, removals and
 * iteration count an entry as live only while its TTL is non-zero and the nanoTime elapsed since
 * its start stamp is within that TTL, and they purge the expired entries they meet, shifting later
 * chain members back into the hole. A put overwrites a matching key, or else takes the first
 * expired slot on the probe path or the slot that ends the probe. When a new slot pushes the size
 * past the threshold, the table is rebuilt without expired entries and doubled if too few were
 * dropped. In key-reuse mode a removed slot keeps its key array, flagged invalid, so later puts
 * can copy bytes into it.
 */
package com.welmevio.util.collections;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.CacheException;
import net.dramerio.util.DateUtil;
import net.dramerio.util.ValueCache;

import org.agrona.BitUtil;

public class Z0ByteObjectValueExpireCache<V> implements ValueCache<byte[], V>
{
    public static final int DEFAULT_INITIAL_CAPACITY = 1024;
    public static final long DEFAULT_TTL_NS = TimeUnit.SECONDS.toNanos(60);
    public static final boolean DEFAULT_REUSE_KEYS = false;

    /**
     * The flags are stored inverted, so a freshly allocated boolean array, all false, starts with
     * every slot marked valid.
     */
    private final static boolean IS_VALID = Boolean.FALSE;
    private final static boolean IS_INVALID = Boolean.TRUE;

    /**
     * Defaults are a capacity of 1024, a 60 second TTL, a load factor of 0.5 and no key reuse; the
     * load factor is only checked when build() runs the constructor.
     */
    public static class Builder<V>
    {
        private int maxCapacity = DEFAULT_INITIAL_CAPACITY;;
        private long ttlNs = DEFAULT_TTL_NS;
        private float loadFactor = 0.5f;
        private boolean reuseKeys = DEFAULT_REUSE_KEYS;
        
        public Z0ByteObjectValueExpireCache<V> build()
        {
            return new Z0ByteObjectValueExpireCache<V>( maxCapacity, ttlNs, loadFactor, reuseKeys );
        }
        
        /**
         * The value is rounded up to a power of two by the constructor, so 1000 gives 1024 slots.
         */
        public Builder<V> withMaxCapacity( int maxCapacity)
        {
            this.maxCapacity = maxCapacity;
            return this;
        }
        
        public Builder<V> withTTLNS( long ttlNs )
        {
            this.ttlNs = ttlNs;
            return this;
        }
        
        public Builder<V> withLoadFactor( float loadFactor )
        {
            this.loadFactor = loadFactor;
            return this;
        }
        
        public Builder<V> doReuseKeys( boolean reuseKeys )
        {
            this.reuseKeys = reuseKeys;
            return this;
        }
    }
    
    private final float loadFactor;
    private int resizeThreshold;
    /**
     * Counts occupied, valid slots, including expired ones that have not been purged yet.
     */
    private int size;

    /**
     * Parallel slot arrays: keys[i], values[i], ts[i] and areInvalid[i] describe one slot, and
     * ts[i][0] is the start nanoTime while ts[i][1] is the TTL in nanoseconds.
     */
    private byte[][] keys;
    private Object[] values;
    private long[][] ts;
    private boolean[] areInvalid;

    private final long defTTLNs;

    /**
     * A single iterator and a single key set are shared by every caller of keySet().
     */
    private final KeyIterator keyIterator;
    private KeySet keySet;
    
    private boolean reuseKeys;
    
    private Z0ByteObjectValueExpireCache( int maxCapacity, long ttlNs, float loadFactor, boolean reuseKeys )
    {
        // Both bounds are exclusive, so 0.1 and 0.75 themselves are rejected.
        if( loadFactor <= 0.1 || loadFactor >= 0.75 )
        {
            throw new IllegalArgumentException( "Load factors (" + loadFactor + ") must be > 0.1 and < 0.75" );
        }
        this.size = 0;
        this.loadFactor = loadFactor;
        // A power-of-two length lets probes use hash & mask; with 1024 slots and load factor 0.5
        // the threshold is 512.
        int capacity = BitUtil.findNextPositivePowerOfTwo( maxCapacity );
        this.resizeThreshold = (int) (capacity * loadFactor);
        this.keys = new byte[ capacity ][];
        this.values = new Object[ capacity ];
        this.areInvalid = new boolean[ capacity ];
        this.ts = new long[ capacity ][ 2 ];
        this.defTTLNs = ttlNs;
        
        this.reuseKeys = reuseKeys;
        
        this.keyIterator = new KeyIterator();
        this.keySet = new KeySet();
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public boolean isEmpty()
    {
        return size == 0;
    }

    private boolean equals( byte[] o1, Object o2 )
    {
        // A stored key of null or a probe key that is not a byte array never matches.
        if( o1 == null || !(o2 instanceof byte[]) )
        {
            return false;
        }
        return ByteUtil.isEquals( o1, (byte[])o2 );
    }

    private boolean equals( Object o1, Object o2 )
    {
        // Byte arrays are compared by content, anything else with o1.equals, so o1 must not be
        // null here.
        if( o1 instanceof byte[] && o2 instanceof byte[] )
        {
            return ByteUtil.isEquals( (byte[])o1, (byte[])o2 );
        }
        else
        {
            return o1.equals( o2 );
        }
    }

    private static int next( int index, int mask )
    {
        // Wraps to slot 0 after the last slot, e.g. index 7 with mask 7 gives 0.
        return (index + 1) & mask;
    }

    @Override
    public boolean containsKey( Object key )
    {
        // Goes through getIndex, so an expired match is purged as a side effect.
        return getIndex( key ) != -1;
    }

    private int getIndex( Object key )
    {
        byte[][] keys = this.keys;
        long[][] ts = this.ts;
        boolean[] areInvalid = this.areInvalid;
        
        int mask = keys.length - 1;
        // The probe ends at the first slot with a null key; invalid slots with another key are
        // stepped over, while an invalid slot holding the same key means the key was removed.
        int index = (int) (HashUtil.hash( key ) & mask);
        while( keys[index] != null )
        {
        	boolean isEquals = equals( keys[ index ], key ); 
        	if( areInvalid[ index ] && isEquals ) return -1;
        	if( areInvalid[ index ] && ! isEquals )
        	{
        		index = next( index, mask );
        		continue;
        	}
        	if( isEquals )
            {
                // Liveness test used throughout: with start 1000 and TTL 500 the entry is live at
                // 1400 (400 <= 500) and expired at 1600; a TTL of 0 always reads as expired.
                if( ts[ index ][ 1 ] != 0 && System.nanoTime() - ts[ index ][ 0 ] <= ts[ index ][ 1 ]  )
                {
                    return index;
                }
                else
                {
                    removeEntry( index, true );
                    return -1;
                }
            }
            index = next( index, mask );
        }
        return -1;
    }

    private void removeEntry( int index, boolean compactChain )
    {
    	// Reuse mode keeps the key array so a later put can copy into it; otherwise the slot is
    	// emptied by nulling key and value.
    	if( reuseKeys )
    	{
    		areInvalid[ index ] = IS_INVALID;
    		values[ index ] = null;
    	}
    	else
    	{
	    	keys[ index ] = null;
	        values[ index ] = null;
    	}
        // Compaction is skipped only by rehash, whose old arrays are thrown away afterwards.
        if( compactChain)
        {
            compactChain( index );
        }
        size--;
    }

    @Override
    public boolean containsValue( Object value )
    {
        boolean found = false;
        if( null != value )
        {
        	byte[] k;
            int n = values.length;
            for( int i = 0; i < n; i++ )
            {
            	// In reuse mode every slot is checked; removed slots have a null value, so they
            	// only match through value.equals(null).
            	if( reuseKeys || ( k = keys[ i ] ) != null )
                {
                    Object v = values[ i ];
                    if( equals( value, v ) && ts[ i ][ 1 ] != 0 && System.nanoTime() - ts[ i ][ 0 ] <= ts[ i ][ 1 ] )
                    {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get( Object key )
    {
        int index = getIndex( key );
        // Null comes back both for a missing key and for a key stored with a null value.
        return (V)(index==-1?null:values[ index ]);
    }

    @Override
    public V put( byte[] key, V value )
    {
        return put( key, value, defTTLNs );
    }
    
    @Override
	public long getLife(byte[] key)
	{
    	int index = getIndex( key );
    	if( index == -1 ) return -1;
		// Returns now minus the expiry instant, so it is negative while live: start 1000, TTL 500
		// and now 1200 give -300, i.e. 300 ns left; a missing or expired key gives -1.
		return System.nanoTime() - ( ts[index][0] + ts[ index ][ 1 ] );
	}

    
	public long getLife(byte[] key, long now)
	{
    	int index = getIndex( key );
    	if( index == -1 ) return -1;
		// The caller's now is used only for the arithmetic; whether the key is live is still
		// judged by getIndex with its own nanoTime.
		return now - ( ts[index][0] + ts[ index ][ 1 ] );
	}
    
    @Override
    public V putIfAbsent( byte[] key, V value )
    {
        return putIfAbsent( key, value, defTTLNs );
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove( Object key )
    {
        byte[][] keys = this.keys;
        boolean[] areInvalid = this.areInvalid;
        
        int mask = keys.length - 1;
        int index = (int) (HashUtil.hash( key ) & mask);
        while( keys[index] != null )
        {
        	if( areInvalid[ index ] )
        		return null;
        	if( equals( keys[ index ], key ) )
            {
                // An expired match is removed as well but reported as absent by returning null.
                if( ts[ index ][ 1 ] != 0 && System.nanoTime() - ts[ index ][ 0 ] <= ts[ index ][ 1 ]  )
                {
                    Object obj = values[ index ]; 
                    removeEntry( index, true );
                    return (V)obj;
                }
                else
                {
                    removeEntry( index, true );
                    return null;
                }
            }
            index = next( index, mask );
        }
        return null;
    }

    /**
     * Backward-shift deletion: walks on from the hole until a slot with a null value and moves
     * back each entry whose home slot is not cyclically inside (hole, index].
     */
    private void compactChain( int deleteIndex )
    {
        byte[][] keys = this.keys;
        int mask = keys.length - 1;
        int index = deleteIndex;
        while( true )
        {
            index = next( index, mask );
            if( values[ index ] == null )
            {
                break;
            }
            int hash = (int) (HashUtil.hash( keys[ index ] ) & mask);
            // With mask 7 and hole 3, an entry at 4 with home 3 moves back (3 <= 3 <= 4) while one
            // with home 4 stays; with hole 7, an entry at 0 with home 6 moves across the wrap.
            if( (index < hash && (hash <= deleteIndex || deleteIndex <= index))
                || (hash <= deleteIndex && deleteIndex <= index) )
            {
            	storeKey( deleteIndex, keys[ index ] );
                values[ deleteIndex ] = values[ index ];
                values[ index ] = null;
                ts[ deleteIndex ][ 0 ] = ts[ index ][ 0 ];
                ts[ deleteIndex ][ 1 ] = ts[ index ][ 1 ];
                // The vacated slot becomes the new hole, so later chain members can move into it
                // in turn.
                if( reuseKeys )
                {
                	areInvalid[ index ] = IS_INVALID;
                }
                else
                	keys[ index ] = null;
                deleteIndex = index;
            }
        }
    }

    @Override
    public void putAll( Map<? extends byte[], ? extends V> m )
    {
        for( byte[] key : m.keySet() )
        {
            put( key, m.get( key ) );
        }
    }

    @Override
    public void clear()
    {
        // Timestamps and flags are left in place; a null key ends every probe, and the put paths
        // rewrite ts when a slot is used again.
        Arrays.fill( keys, null );
        Arrays.fill( values, null );
        size = 0;
    }

    @Override
    public Set<byte[]> keySet()
    {
        // Clears the cached count so the shared set recounts on its next size() call.
        keySet.reset();
        return keySet;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<V> values()
    {
    	return (Collection<V>)AssertUtil.notImplemented();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Map.Entry<byte[], V>> entrySet()
    {
    	return (Set<Map.Entry<byte[],V>>)AssertUtil.notImplemented();
    }

    @Override
    public V put( byte[] key, V value, long ttlNs ) throws CacheException
    {
    	return putReal( key, value, ttlNs, false );
    }
    
    @SuppressWarnings("unchecked")
	private V putReal( byte[] key, V value, long ttlNs, boolean returnNull )
    {
        byte[][] keys = this.keys;
        long[][] ts = this.ts;
        boolean[] areInvalid = this.areInvalid;
        
        int mask = keys.length - 1;
        int index = (int) (HashUtil.hash( key ) & mask);
        int startIndex = index;
        int dead = -1;
        // Stops at the first empty or invalid slot, which is where a new key lands if no expired
        // slot was seen first.
        while( keys[index] != null && !areInvalid[ index ])
        {
            if( equals( keys[ index ], key ) )
            {
            	// overwriting
            	ts[ index ][ 0 ] = System.nanoTime();
                ts[ index ][ 1 ] = ttlNs;
                V old = (V)values[ index ];
                values[ index ] = value;
                return old;
            }
            // at this point, entry is not the same; the first expired one is kept for the key
            // unless the key is found further on
            if( dead == -1 && ( ts[ index ][ 1 ] == 0 || System.nanoTime() - ts[ index ][ 0 ] > ts[ index ][ 1 ] ) )
            {
                dead = index;
            }

            index = next( index, mask );
            // Guards against looping forever when every slot is occupied and valid.
            if(index == startIndex )
            	break;
        }
        // The expired slot is already counted in size, so taking it over leaves size unchanged and
        // cannot trigger a rebuild.
        if( dead != -1 )
        {
            // reuse this expired index. remove not necessary
        	values[ dead ] = value;
            storeKey( dead, key );
            ts[ dead ][ 0 ] = System.nanoTime();
            ts[ dead ][ 1 ] = ttlNs;
            return null;
        }


        values[ index ] = value;
        storeKey( index, key );
        ts[ index ][ 0 ] = System.nanoTime();
        ts[ index ][ 1 ] = ttlNs;
        size++;
        // The cleanup runs after the new entry is stored, so the entry is carried into the rebuilt
        // table.
        if( size > resizeThreshold )
        {
            removeExpired();
        }
        return null;
    }

    private void increaseCapacity()
    {
    	// Doubling 2^30 overflows to a negative number, which ends growth with an exception.
    	int newCapacity = values.length << 1;
        if( newCapacity < 0 )
        {
            throw new IllegalStateException( "Max capacity reached at size=" + size );
        }
        rehash( newCapacity );	
    }

    private void rehash( int newCapacity )
    {
        int mask = newCapacity - 1;
        resizeThreshold = (int) (newCapacity * loadFactor);
        
        int currentSize = size;
        Object[] tempValues = new Object[ newCapacity ];
        byte[][] tempKeys = new byte[ newCapacity ][];
        long[][] tempTs = new long[ newCapacity ][ 2 ];
        boolean[] tempAreInvalid = new boolean[ newCapacity ];

        int total = values.length;
        for( int i = 0; i < total; i++ )
        {
            byte[] key = keys[ i ];
            long t0 = ts[ i ][ 0 ];
            long t1 = ts[ i ][ 1 ];
            // Only valid, live entries are copied; each is placed by linear probing into the fresh
            // arrays, which start with no invalid slots.
            if( key != null && !areInvalid[ i ] && t1 != 0 && System.nanoTime() - t0 < t1 )
            {
                int newHash = (int) (HashUtil.hash( key ) & mask);
                while( null != tempKeys[ newHash ] )
                {
                    newHash = next( newHash, mask );
                }
                tempKeys[ newHash ] = key;
                tempValues[ newHash ] = values[ i ];
                tempTs[ newHash ][ 0 ] = t0;
                tempTs[ newHash ][ 1 ] = t1;
                tempAreInvalid[ newHash ] = areInvalid[ i ];
            }
            else if( null != key && !areInvalid[ i ] )
            {
            	removeEntry( i, false );
            }
        }

        // Installing new arrays means reuse-mode key arrays survive only for the entries that were
        // copied.
        keys = tempKeys;
        values = tempValues;
        ts = tempTs;
        areInvalid = tempAreInvalid;
        System.out.println("[Z0ByteObjectValueExpireCache][" + DateUtil.toNiceDateString("yyyyMMdd.HHmmss.SSS") + "] Z0() Rehashed to " + newCapacity + " . Initial size: " + currentSize  + " Final size: " + size );
    }
   
    private boolean entryIsValid( int index )
    {
    	if( reuseKeys )
    		return keys[ index ] != null && areInvalid[ index ] == IS_VALID;
    	return keys[ index ] != null;
    }

    private void storeKey( int index, byte[] key )
    {
    	// Reuse mode copies the bytes into the slot's own array, allocating only when it is
    	// missing or its length differs, e.g. a 4-byte slot takes a 4-byte key in place but is
    	// replaced for a 5-byte key; otherwise the caller's array itself is stored.
    	if( reuseKeys )
    	{
    		if( keys[ index ] == null || keys[ index ].length != key.length )
    		{
    			keys[ index ] = new byte[ key.length ];
    		}
    		areInvalid[ index ] = IS_VALID;
    		System.arraycopy( key, 0, keys[ index ], 0, key.length );
    	}
    	else
    	{
    		keys[ index ] = key;
    	}    	
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public V putIfAbsent( byte[] key, V value, long ttlNs )
    		                                            throws CacheException
    {
        byte[][] keys = this.keys;
        long[][] ts = this.ts;
        boolean[] areInvalid = this.areInvalid;
        
        int mask = keys.length - 1;
        int index = (int) (HashUtil.hash( key ) & mask);
        int startIndex = index;
        int dead = -1;
        while( keys[index] != null && !areInvalid[ index ])
        {
            if( equals( keys[ index ], key ) )
            {
            	// the entry exist ... will check its validity
            	long now = System.nanoTime();
            	// A live match is returned unchanged and its TTL is not refreshed.
            	if( ts[ index ][ 1 ] != 0 && now - ts[ index ][ 0 ] <= ts[ index ][ 1 ] )
            	{
            		return (V)values[ index ];
            	}
            	else
            	{
            		// at this point, the entry is the same but expired so reuse it
                    ts[ index ][ 0 ] = now;
                    ts[ index ][ 1 ] = ttlNs;
                    values[ index ] = value;
                    return null;
            	}
            }
            // at this point, entry is not the same
            if( dead == -1 && ( ts[ index ][ 1 ] == 0 || System.nanoTime() - ts[ index ][ 0 ] > ts[ index ][ 1 ] ) )
            {
                dead = index;
            }

            index = next( index, mask );
            if(index == startIndex )
            	break;
        }
        if( dead != -1 )
        {
            // reuse this expired index. remove not necessary
            values[ dead ] = value;
            storeKey( dead, key );
            ts[ dead ][ 0 ] = System.nanoTime();
            ts[ dead ][ 1 ] = ttlNs;
            return null;
        }


        values[ index ] = value;
        storeKey( index, key );
        ts[ index ][ 0 ] = System.nanoTime();
        ts[ index ][ 1 ] = ttlNs;
        size++;
        if( size > resizeThreshold )
        {
            removeExpired();
        }
        return null;
    }

    private void removeExpired()
    {
    	int total = values.length;
    	int currentSize = size;
    	// Rebuilding at the current length drops expired entries, so the change in size is the
    	// number that had expired.
    	rehash( total );
        int expired = currentSize - size;
        System.out.println("Z0ByteObjectValueExpireCache() Current size: " + currentSize + " Removed expired: " + expired  );
        // Integer arithmetic: with 513 entries the bar is 342, so 100 expired entries trigger
        // doubling to 2048 slots while 400 do not.
        if( expired < currentSize*2/3 )
        {
        	increaseCapacity();
        }
    }
    
    @Override
    public long getDefaultLife()
    {
        return defTTLNs;
    }

    public int resizeThreshold()
    {
        return resizeThreshold;
    }

    public int capacity()
    {
        return keys.length;
    }

    public float loadFactor()
    {
        return loadFactor;
    }
    
    abstract class AbstractIterator implements Iterator<byte[]>
    {
        /**
         * Index of the slot last returned; -1 means the scan restarts from slot 0.
         */
        private int position = -1;
        
        protected AbstractIterator()
        {
            reset();
        }

        protected int position()
        {
            return position;
        }
        
        @Override
        public boolean hasNext()
        {
            boolean found = false;
            // Expired entries met on the scan are removed with compaction, and i-- rechecks the
            // same slot because compaction may have moved a later entry into it.
            for( int i = position + 1; i < values.length; i++ )
            {
                if( keys[ i ] != null && !areInvalid[ i ] )
                {
                    if( ts[ i ][ 1 ]!=0 && System.nanoTime() - ts[ i ][ 0 ] <= ts[ i ][ 1 ] )
                    {
                        found = true;
                        break;
                    }
                    else
                    {
                        removeEntry( i, true );
                        i--;
                    }
                }
            }
            return found;
        }
        
        protected void findNext()
        {
            boolean found = false;
            // Same scan as hasNext but records the slot found, so hasNext does not have to be
            // called first.
            for( int i = position + 1; i < values.length; i++ )
            {
                if( keys[ i ] != null && !areInvalid[ i ] )
                {
                    if( ts[ i ][ 1 ]!=0 && System.nanoTime() - ts[ i ][ 0 ] <= ts[ i ][ 1 ] )
                    {
                        position = i;
                        found = true;
                        break;
                    }
                    else
                    {
                        removeEntry( i, true );
                        i--;
                    }
                }
            }
            if( !found ) throw new NoSuchElementException();
        }

        @Override
        public abstract byte[] next();

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException( "Remove not supported on Iterator" );
        }
        
        void reset()
        {
            position = -1;
        }
        
    }

    public class KeyIterator extends AbstractIterator
    {

        public KeyIterator()
        {
            super();
        }

        @Override
        public byte[] next()
        {
            findNext();
            // Returns the slot's own key array, not a copy.
            return keys[ position() ];
        }
        
    }
    
    public class KeySet extends AbstractSet<byte[]>
    {

        /**
         * Caches the live count until reset() clears it to -1.
         */
        int setSize = -1;

        @Override
        public Iterator<byte[]> iterator()
        {
            // Every call hands out the same iterator rewound to the start, so iterations in
            // progress share one cursor.
            keyIterator.reset();
            return keyIterator;
        }
        
        public void reset()
        {
        	setSize = -1;
        }

        @Override
        public int size()
        {
            if( setSize == -1 )
            {
                setSize = 0;
                // Counting also purges expired entries, and i-- rechecks a slot that compaction
                // may have refilled.
                for( int i=0; i < values.length; i++ )
                {
                    if( keys[ i ] != null && !areInvalid[ i ] )
                    {
                        if( ts[ i ][ 1 ]!=0 && System.nanoTime() - ts[ i ][ 0 ] <= ts[ i ][ 1 ] )
                        {
                            setSize++;
                        }
                        else
                        {
                            removeEntry( i, true );
                            i--;
                        }
                    }
                }
            }
            return setSize;
        }
        
    }
    
    public static void main( String[] args )
    {
        try
        {
            Random r = new Random();
            
            Z0ByteByteValueExpireCache cache = new Z0ByteByteValueExpireCache.Builder().doReuseKeys(true).doReuseObjects( true ).withInitialCapacity( 32 ).withTTLNS( TimeUnit.MILLISECONDS.toNanos( 100 ) ).build();
            
            byte[] key = { 1,2 };
            byte[] values = { 1,2 };
            
            // Loops forever, reading the key's life in whole milliseconds before each put, then
            // sleeping between 5 and 124 ms.
            while( true )
            {
            	long l = Math.abs( cache.getLife( key ) /1000000 );
            	cache.putReturnNull(key, values);
            	System.out.println("life " + l );
        		if( l > 50 )
        		{
        			System.out.println("expired");
        		}
        		else if( l == 0 )
        		{
        			System.out.println("new");
        		}
    			Thread.sleep( 5 + r.nextInt(120) );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
