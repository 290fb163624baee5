package net.dramerio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class ListUtil {
    public static boolean areListsEqual(List l1, List l2) {
        // A null list is treated as size 0, so null and an empty list count as equal.
        if (l1 == null && l2 == null) {
            return true;
        }
        int l1size = l1 == null ? 0 : l1.size();
        int l2size = l2 == null ? 0 : l2.size();
        if (l1size != l2size) {
            return false;
        }
        for (int i = 0; i < l1size; i++) {
            Object o1 = l1.get(i);
            Object o2 = l2.get(i);
            if (o1 == null ? o2 != null : !o1.equals(o2)) { // o2 can be null
                return false;
            }
        }
        return true;
    }

    public static Map collectionToMap(Collection c) {
        Map m = new HashMap();
        Iterator it = c.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // Each element maps to itself; equal elements collapse into one entry.
            m.put(obj, obj);
        }
        return m;
    }

    /**
     * One shared instance is returned to every caller, and adding to it throws
     * UnsupportedOperationException.
     */
    private static List emptylist = Collections.unmodifiableList(new ArrayList());

    public static List getEmptyUnmodifiableList() {
        return emptylist;
    }

    public static List getSublist(List lst, int count) {
        return getSublist(lst, 0, count);
    }

    public static List getSublist(List lst, int offset, int count) {
        if (lst == null) {
            return null;
        }
        // End is clamped to the list size. Example: size 3, offset 2, count 2 gives end 4, clipped
        // to 3, so one element. An empty range gives a new ArrayList; otherwise the result is a
        // subList view backed by lst.
        int start = offset;
        int end = offset + count;
        int size = lst.size();
        if (end > size) {
            end = size;
        }
        if (start >= end) {
            return new ArrayList();
        }
        return lst.subList(start, end);
    }

    /**
     * Order a list like another list by removing elements from the original collection
     * and inserting them in the result in the order defined by the master list.
     * Include any elements left at the end of results.
     **/
    // TODO: Performance is O(n2) for this method
    public static List  orderLikeIn(List org, Iterator master) {
        // org is modified: every matched element is removed from it. Elements never named by
        // master are appended in their order in org.
        List result = new ArrayList();
        while (master.hasNext()) {
            Object data = master.next();
            // remove takes one occurrence per master element, so duplicates in org are ordered
            // only if master repeats them as often.
            if (org.remove(data)) {
                result.add(data);
            }
        }
        if (!org.isEmpty()) {
            System.out.println("WARNING: remaining elements " + org);
            result.addAll(org);
        }
        return result;
    }

    /**
     * Return a new set containing the elements of the given list.
     */
    public static Set setFromList(List org) {
        HashSet hs = new HashSet();
        hs.addAll(org);
        return hs;
    }

    /**
     * Returns a shallow copy of the specified list.
     **/
    public static List copy(List origin) {
        if (origin == null) {
            return null;
        } else {
            List newList = new ArrayList();
            int n = origin.size();
            for (int i = 0; i < n; i++) {
                newList.add(origin.get(i));
            }
            return newList;
        }
    }

    /**
     * Returns a new list holding a clone of each non-null element of the specified list.
     **/
    public static List clone(List<Cloneable> origin) {
        if (origin == null) {
            return null;
        } else {
            List newList = new ArrayList();
            int n = origin.size();
            for (int i = 0; i < n; i++) {
                Cloneable value = origin.get(i);
                // Null elements fail this test and are dropped, so the result can be shorter than
                // origin.
                if (value instanceof Cloneable) {
                    newList.add(ObjectHelper.invokeCall(value, "clone"));
                }
            }
            return newList;
        }
    }

    public static void main(String[] args) {
        List lst = new ArrayList();
        lst.add("sss");
        lst.add("sss2");
        lst.add("sss3");
        System.out.println(getSublist(lst, 2, 2));
    }

    public static <T> List<T> fromQueue(Queue<T> events, boolean keepElements) {
        List<T> l = new ArrayList<T>();
        T t = null;
        if (keepElements) {
            // Keeping elements walks the iterator and leaves the queue unchanged.
            for (Iterator<T> it = events.iterator(); it.hasNext();) {
                t = it.next();
                l.add(t);
            }
        } else {
            // Drains the queue; polling stops once it returns null, that is when the queue is
            // empty.
            while ((t = events.poll()) != null) {
                l.add(t);
            }
        }
        return l;
    }

    /**
     * Same as above, but appends to the caller's list l, which is also returned.
     */
    public static <T> List<T> fromQueue(Queue<T> events, List<T> l, boolean keepElements) {
        T t = null;
        if (keepElements) {
            for (Iterator<T> it = events.iterator(); it.hasNext();) {
                t = it.next();
                l.add(t);
            }
        } else {
            while ((t = events.poll()) != null) {
                l.add(t);
            }
        }
        return l;
    }

    /**
     * @return the element following current in the list, wrapping around
     * to the element at index 0 after the last one, or null if current
     * is not in the list
     */
    public static <T> T getNextWithOverflow(List<T> list, T current) {
        int n = list.size();
        for (int i = 0; i < n; i++) {
            // Only the first match counts. Example: [a, b, c] with current c returns a.
            if (list.get(i).equals(current)) {
                return list.get(i == list.size() - 1 ? 0 : i + 1);
            }
        }
        return null;
    }
}
