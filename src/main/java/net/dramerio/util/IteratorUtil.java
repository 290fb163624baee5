/*
 * Static helpers that drain an Iterator into a Vector, list, insertion-ordered set or array, or
 * turn an array back into an iterator, plus checks and printouts over its elements. Most methods
 * read the iterator to its end, so it cannot be reused afterwards. listFromIterator does the
 * draining for arrayFromIterator, getSubIterator and containsSameElements.
 */
package net.dramerio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class IteratorUtil {

    /**
     * A null iterator throws NullPointerException here, unlike listFromIterator, which returns an
     * empty list for null.
     */
    public static Vector vectorFromIterator(Iterator it) {
        Vector v = new Vector();
        while (it.hasNext()) {
            v.addElement(it.next());
        }
        return v;
    }

    public static List listFromIterator(Iterator it) {
        ArrayList v = new ArrayList();
        if (it == null) {
            return v;
        }
        while (it.hasNext()) {
            v.add(it.next());
        }
        return v;
    }

    public static void addFromIterator(Collection v, Iterator it) {
        while (it.hasNext()) {
            v.add(it.next());
        }
    }

    /**
     * The LinkedHashSet keeps the first of each set of equal elements, in the order they arrived,
     * so a, b, a gives a, b.
     */
    public static Set setFromIterator(Iterator it) {
        Set v = new LinkedHashSet();
        while (it.hasNext()) {
            v.add(it.next());
        }
        return v;
    }

    public static Iterator getAvoidRepeatsIterator(Iterator it) {
        Set s = setFromIterator(it);
        return s.iterator();
    }

    public static Iterator iteratorFromArray(Object[] arr) {
        ArrayList al = new ArrayList();
        for (int i = 0; i < arr.length; i++) {
            al.add(arr[i]);
        }
        return al.iterator();
    }

    public static Object[] arrayFromIterator(Iterator it) {
        List lst = listFromIterator(it);
        return lst.toArray();
    }

    /**
     * Returns null when the iterator is empty, the element when there is exactly one, and throws
     * when a second exists; it reads at most two elements.
     */
    public static Object getTheOnlyOne(Iterator it) {
        if (it.hasNext()) {
            Object result = it.next();
            if (it.hasNext()) {
                throw new RuntimeException("MORE THAN ONE");
            }
            return result;
        }
        return null;
    }

    /**
     * Unlike getTheOnlyOne, a second element only triggers a printed warning and the first element
     * is still returned.
     */
    public static Object getTheOnlyOneWithWarning(Iterator it) {
        if (it.hasNext()) {
            Object result = it.next();
            if (it.hasNext()) {
                System.out.println("WARNING: MORE THAN ONE " + result);
            }
            return result;
        }
        return null;
    }

    public static void printOutIterator(Iterator it) {
        int count = 0;
        while (it.hasNext()) {
            System.out.println("[" + it.next() + "]");

            count++;
        }
        System.out.println(count + " Results found");
    }

    /**
     * Every element must be a Map, or the cast throws ClassCastException; a map without the key
     * yields null.
     */
    public static Iterator iterateMapValues(Iterator org, final String key) {
        return new TransformIterator(org) {
            @Override
            public Object transform(Object obj) {
                Map m = (Map) obj;
                return m.get(key);
            }
        };
    }

    /**
     * Same text as the message getTheOnlyOne throws.
     */
    public static final String MORE_THAN_ONE = "MORE THAN ONE";

    /**
     * Build a new iterator with a sub portion of elements from it.
     * @param offset index of the first element to include
     * @param count maximum number of elements to include
     **/
    public static Iterator getSubIterator(Iterator it, int offset, int count) {
        if (it == null) {
            return null;
        }
        // The whole iterator is copied first, then getSublist clamps the end to the size: offset
        // 2, count 5 on four elements gives elements 2 and 3, and an offset at or past the end
        // gives an empty iterator.
        List lresult = listFromIterator(it);
        List rr = ListUtil.getSublist(lresult, offset, count);
        return rr.iterator();
    }

    /**
     * Check if two iterators contain the same values.
     * Iterator is used here so we have to copy elements into a temp collection.
     **/
    public static boolean containsSameElements(Iterator it1, Iterator it2) {
        // Null on either side, even on both, counts as not the same.
        if (it1 == null || it2 == null) {
            return false;
        }
        Collection c1 = listFromIterator(it1);
        Collection c2 = listFromIterator(it2);
        // Two-way containsAll compares membership only, so order and repeats are ignored: a, a, b
        // matches b, a. Both iterators are read to the end even when the result is false.
        return c1.containsAll(c2) && c2.containsAll(c1);
    }

    public static String toStringList(Iterator it, String separator) {
        if (it != null) {
            // A null separator falls back to ", "; the first element gets no separator, so a, b, c
            // with "|" gives a|b|c, and an empty iterator gives an empty string.
            String sep = separator != null ? separator : ", ";
            StringBuffer s = new StringBuffer();
            if (it.hasNext()) {
                s.append(it.next());
            }
            while (it.hasNext()) {
                s.append(sep + it.next());
            }
            return s.toString();
        } else {
            return null;
        }

    }
}
