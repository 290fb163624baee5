package net.dramerio.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handful methods for Java Sets. 
 * @note This just implements the complementary set methods that are not included in <code>Set</code> interface or <code>Collection</code> interface 
 */
public class SetUtil {
    
    private SetUtil() {}
    
    /**
     * Sustraction of Sets
     * Given org and tosub sets this method calculates the return set contains all element in <i>org</i> that aren't in <i>tosub</i>
     * @param org The OBJECT set of all things we have.
     * @param tosub the OBJECT sub-set of things to subtract from org
     * @return a set with the resulting subtraction of the sets 
     */
    public static Set substract(Set org,Set tosub)
    {
        // A new HashSet is built, so neither argument is modified. The result does not keep org's
        // order.
        Set retval=new HashSet();
        retval.addAll(org);
        retval.removeAll(tosub);        
        return retval;
    }
    
    /**
     * Intersection of Sets
     * Given org and tosub sets this method calculates the return set contains all element in <i>org</i> that are in <i>tosub</i>
     * @param org The OBJECT set of all things we have.
     * @param tosub the OBJECT set of things to intersect with org
     * @return a set with the resulting intersection of the sets 
     */
    public static Set intersect(Set org,Set tosub)
    {
        // The result is a new set built from org's elements found in tosub; neither input is
        // modified.
        Set retval=new HashSet();
        Iterator it=org.iterator();
        while(it.hasNext())
        {
            Object obj=it.next();
            if(tosub.contains(obj))
            {
                retval.add(obj);
            }
        }
        return retval;        
    }

    
    /**		
     * Return a {@link java.util.Set} which will be implemented for {@link java.util.HashSet}, and will contain all elements in the parameter array.
     * 
     * @return A {@link java.util.Set} containing the elements in ee.
     * @param ee The array of elements that should be added.
     */
    public static <E> Set<E> from(E[] ee) {
        HashSet<E> set=new HashSet<E>();
        
        // A null array gives an empty set. Repeated elements are stored once.
        if (ee!=null) {
            for (int i=0; i<ee.length; i++) {
                set.add(ee[i]);
            }
        }

        return set;
    }    
    
    
    /**
     * Makes a sorted copy of the set.
     * The copy is a TreeSet, so the elements must be mutually comparable.
     */                    
    public static Set cloneSet(Set set)
    {
        // TreeSet uses natural ordering, so elements that compare as equal collapse to one and a
        // null element throws.
        Set org=new TreeSet();
        Iterator it=set.iterator();
        
        while(it.hasNext())
        {
            Object key=it.next();
            org.add(key);
        }
        return org;
    }

    /**
     * Convert a string to a set.
     * @param id
     * @return single-elment set
     */
    public static Set<String> toSet(String id)
    {
        // A null id gives a set holding null.
        Set<String> s = new HashSet<String>();
        s.add(id);
        return s;
    }
}
