package net.dramerio.util;

import java.util.Vector;

/**
 * Utility tokenizer for strings that make implicit use of Java String class.
 */

public class TabbedString
{
    private String s;
    private String sep;
    /**
     * Cursor used by nextElement; it starts at item 0.
     */
    private int count_=0;
    
    public TabbedString (String in_s,String in_sep)
    {
        this.s = in_s;
        this.sep = in_sep;
    }
    
    /**
     * Calc the number of parts in the string
     * @return the number of elements in the string divided by sep
     * IMPORTANT This call isn't optimal, beware that each call
     * of getItems has a loop of splits that could be quite hudge in big strings
     */
    public final int getNumberOfItems ()
    {
        return TabbedString.getNumberOfItems(this.s,this.sep);
    }

    /**
     * Return the nth-element of the string
     * @param i Number of the token looked for in the string (starting from 0)
     * @return <code>String</code> being the i-th part of divided string
     */
    public final String getItemAt (int i)
    {
        return TabbedString.getItemAt(this.s,this.sep,i);
    }
        
    /**
     * Return the number of items in a String 
     * @param s String to be tokenized
     * @param sep String delimiter of divided string s
     * @return the number of items, i.e. the number of separators + 1
     */
    public final static int  getNumberOfItems (String s,String sep)
    {
       // sep must not be empty, or indexOf keeps finding it at the same index and the loop never
       // ends. Matches do not overlap: "a,,b" with "," counts 3, and an empty s counts 1.
       int idx = s.indexOf(sep);
       int seplength = sep.length();
       int count=1;
       while (idx!=-1) {
           count++;
           idx = s.indexOf (sep,idx + seplength);
       }
       return count;
    }

    /**
     * Return the nth-element of the string
     * @param s   String used as source
     * @param sep String used as delimiter between elements
     * @param i   index to retrieve from string store in s
     * @return the token found in s
     * @note It's generic approach doesn't gives a straight treatment to index out of bounds
     * which is not cause of an exception but of returning null value
     * @see getItems
     */
    public final static String getItemAt (String s,String sep,int i)
    {
        // Example: ("a;b;c", ";", 1) returns "b". Index 3 or a negative index returns null.
        int last_index = 0;
        int idx = s.indexOf (sep);
        int count=0;

        while (idx!=-1) {
            if (i==count) {
                return s.substring (last_index, idx);
            }
            last_index = idx + sep.length();
            count++;

            idx = s.indexOf (sep,last_index);
        }

        // when we are here, we should return last substring
        if (i==count) {
            // The text after the last separator is the final item and may be empty: ("a;", ";", 1)
            // returns "".
            return s.substring(last_index);
        }

        return null;

    }
    
    /**
     * Inserts strings that are separated by sep in the vector
     * @param vret String Vector in which parts will be put automatically via addElement()
     * @param s String to be tokenized
     * @param sep String used to delimit tokens inside s
     * @see getItemAt
     */
    public final static void getItems (java.util.Vector vret,String s,String sep)
    {
       // At least one element is always added; an empty s adds "". Adjacent separators add empty
       // strings.
       int last_index = 0;
       int idx = s.indexOf (sep);
       while (idx!=-1) {
           vret.addElement (s.substring(last_index,idx));
           last_index = idx + sep.length();
           idx = s.indexOf (sep,last_index);
       }
       vret.addElement (s.substring (last_index));
    }    

    /**
     * Inserts strings that are separated by sep in the vector
     * @param vret String Vector in which parts will be put automatically via addElement()
     * @param s String to be tokenized
     * @param sep Single char used to delimit tokens inside s
     * @see getItemAt
     */
    public final static void getItems (java.util.Vector vret,String s,char sep)
    {
        int last_index = 0;
        int idx = s.indexOf (sep);
        while (idx!=-1) {
            vret.addElement (s.substring(last_index,idx));
            last_index = idx + 1;
            idx = s.indexOf (sep,last_index);
        }
        vret.addElement (s.substring (last_index));
    }


    /**
     * Gets token in passed String into String array
     * @note Array has to be big enough to store all tokens in important string
     * For performance optimisation, this method doesnt check for array size
     * DON'T USE IF YOU DON'T KNOW THE MAX NUM OF ELEMENTS IN ARRAY
     * @param aret Passed array in which parts will be put one by one
     * @param s String to be tokenized
     * @param sep Single char used to delimit tokens inside s
     * @see getItemAt
     */
    public final static void getItems (String[] aret,String s,char sep)
    {
        int last_index = 0;
        int idx = s.indexOf (sep);
        int count=0;
        
        while (idx!=-1) {
            aret [count] = s.substring(last_index,idx);
            last_index = idx + 1;
            idx = s.indexOf (sep,last_index);
            count++;
        }
        aret[count]=s.substring (last_index);
    }
    

    /**
       Return the next element; follow Java Enumeration pattern
     */
    public Object nextElement ()
    {
        // Each call scans s again from the start. Past the last item it returns null.
        return this.getItemAt (count_++);
    }

}
