package net.dramerio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Static helpers over raw Maps. Several of them cast keys to String, so they throw
 * ClassCastException when given a map with other key types.
 */
public class MapUtil
{
    public static Map getSortedMap()
    {
        return new TreeMap();
    }      
    
    public static Map getLinkedMap()
    {
        return new LinkedHashMap();
    }
    
    /**
     * Copies every entry of append into org, overwriting values already under the same key. Keys
     * must be Strings because of the cast below.
     */
    public static void joinHash(Map org,Map append)
    {
        Iterator it=append.keySet().iterator();
        while(it.hasNext())
        {
            String key=(String)it.next();
            org.put(key,append.get(key));
        }
    }
        
    /** Makes a copy of the passed-in <code>Map</code>.
     * If <code>null</code> is passed in, <code>null</code> will be
     * returned.  Otherwise, a new <code>Map</code> is returned
     * containing all of the keys and values from the original.  The
     * <code>Map</code> returned will be a {@link
     * LinkedHashMap}.
     *
     * @param append the original <code>Map</code>.
     * @return a copy of this <code>Map</code>, or <code>null</code>.
     */
    
    public static Map cloneMapOrNull(Map append)
    {        
        if(append!=null)
        {
            return cloneMap(append);
        }        
        else
        {
            return null;
        }        
    }

    /** Makes a copy of the passed-in <code>Map</code>.
     * A new <code>Map</code> is returned
     * containing all of the keys and values from the original.  The
     * <code>Map</code> returned will be a {@link LinkedHashMap}.
     *
     * @param append the original <code>Map</code>, must not be <code>null</code>.
     * @return a copy of this <code>Map</code>.
     */
    
    public static Map cloneMap(Map append)
    {
        // LinkedHashMap keeps the iteration order of the source in the copy. Only the map is new:
        // keys and values are shared with the original.
        Map org=new LinkedHashMap();
        Iterator it=append.keySet().iterator();
        
        while(it.hasNext())
        {
            Object key=it.next();
            org.put(key,append.get(key));
        }
        
        return org;
    }
    
    /**
     * Keys come out in the map's own iteration order. A non-String key throws ClassCastException.
     */
    public static List listFromKeys(Map append)
    {        
        Iterator it=append.keySet().iterator();
        ArrayList al=new ArrayList();
        
        while(it.hasNext())
        {
            String key=(String)it.next();
            al.add(key);
            
        }
        return al;
    }    
    
    
    public static Set setFromKeys(Map append)
    {        
        Set al=new HashSet();
        
        // A null map yields an empty set rather than an exception.
        if(append!=null)
        {        
            Iterator it=append.keySet().iterator();
            while(it.hasNext())
            {
                String key=(String)it.next();
                al.add(key);                
            }
        }
        
        return al;
    }    
    
    public static List listFromValues(Map append)
    {        
        Iterator it=append.entrySet().iterator();
        ArrayList al=new ArrayList();
        
        while(it.hasNext())
        {
            Map.Entry key= (Map.Entry)it.next();            
            al.add(key.getValue());
        }
        
        return al;
    }

    public static Iterator iteratorFromValues(Map append)
    {
        List lst = MapUtil.listFromValues(append);
        return lst.iterator();
    }
    
    /**
     * Every element of lst maps to the same value. Duplicate elements collapse into one key.
     */
    public static Map mapFromList(List lst,Object value)
    {        
        Iterator it=lst.iterator();
        Map m=new HashMap();
        
        while(it.hasNext())
        {
            String key=(String)it.next();
            m.put(key,value);            
        }
        return m;
    }
        
    
    /**
     * Keeps the first map in list order for each distinct combination of values under keys and
     * appends it to addto. Later maps with the same combination are dropped.
     */
    public static void removeRepeatedMaps(List addto,List maps,String keys[])
    {
        Set alreadyseen=new HashSet();
        Iterator it=maps.iterator();
        while(it.hasNext())
        {
            Map m=(Map)it.next();            
            String uk=getUniqueKey(m,keys);
            if(!alreadyseen.contains(uk))
            {
                alreadyseen.add(uk);                
                addto.add(m);                
            }            
        }
    }        
    
    private static String getUniqueKey(Map m,String keys[])
    {
        // Example: keys {"a","b"} with a=1 and b absent give ",1,null". An absent key and a stored
        // null produce the same text.
        int len=keys.length;
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<len;i++)
        {
            sb.append(",");
            sb.append(m.get(keys[i]));
        }
        return sb.toString();
    }    
    
    
    
    
    /**
     * Return true if this mapping has all keys and values of the mapping supplied as parameter
     * @note It isn't the redundand method of  is included if keySet().containsAll()
     *       because it must verify that values are also the same
     */
    public static boolean containsMap(Map org,Map contained)
    {
        // Every key of contained is looked up in org, and a key absent from org compares against
        // null. Values in contained must not be null, since equals is called on them.
        Iterator it=contained.keySet().iterator();
        
        while(it.hasNext())
        {
            Object key=it.next();
            Object cval=contained.get(key);
            Object val=org.get(key);
            
            if(!cval.equals(val))
            {
                return false;
            }            
        }
        return true;
    }
    
    /**
     * Returns the object from the passed map, if it's not present object T def is added
     * @param m The map to check
     * @param key Key to check
     * @param def Default value added and returned if value isn't in the map
     * @return value if is present, def object otherwise.
     */
    public static<E,T extends E> E getOrCreate(Map<String,T> m,String key,T def)
    {
        // A key mapped to null counts as absent and is overwritten with def.
        E value=m.get(key);
        
        if(value==null)
        {
            m.put(key,def);
            value=def;
        }
        
        return value;
    }            

    /**
     * Returns the object from the passed map, if it's not present object T def is added atomically
     * NOTE: This method is slower than <code>getOrCreate</code> since it synchronizes the execution
     * @param m The map to check
     * @param key Key to check
     * @param def Default value added and returned if value isn't in the map
     * @return value if is present, def object otherwise
     */
    public static<E,T extends E> E getOrCreateSynch(Map<String,T> m,String key,T def)
    {
        E value;
        
        // The lock is the map instance itself. Other writers to m only coordinate with this
        // put if they synchronize on m too.
        synchronized(m)
        {
            value=m.get(key);
            if(value==null)
            {
                m.put(key,def);
                value=def;
            }
        }
        
        return value;
    }            
        
    
    /**
     * Gets the only one value from a map.<br>
     * Returns null if map size it different to 1
     */
    public static Object getTheOnlyOne(Map m)
    {
        // Null is returned both for a size other than 1 and for a single null value, so null does
        // not tell the two apart.
        if(m.size()!=1)
        {
            return null;
        }
        return m.values().iterator().next();
    }
    
    public static Object getTheOnlyKey(Map m)
    {
        if(m.size()!=1)
        {
            return null;
        }
        return m.keySet().iterator().next();
    }    
    
    
    /**
     * Tests if (map was passed ok) and (map only has one key) and (this key is passed key)
     * @param m the map to test. Can be null (returns false).
     * @param key The key to verify
     * @return true if map size is 1 and key is in map. False otherwise.
     */
    public static boolean isTheOnlyKey(Map m,String key)
    {
        if(m!=null)
        {
            return (m.size()==1) && m.containsKey(key);            
        }
        else
        {
            return false;
        }
    }

}
