package net.dramerio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collection of tools for String management. Tools for splitting, joining, chopping, pad, trimming, changing case and more.
 */
public final class StringUtil {

    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Common Escaped, String of symbols
     */
    public final static char CHAR_TAB = '\u0009';
    public final static char CHAR_NEW_LINE = '\n';
    public final static char CHAR_LF = '\n';
    public final static char CHAR_CR = '\r';

    /**
     * system line separator = new line
     */
    public final static String NEW_LINE = System.getProperty("line.separator");

    public final static String LINE_FEED = new String(new char[] { CHAR_LF });
    public final static String CRLF = new String(new char[] { CHAR_CR, CHAR_LF });
    public final static byte[] CRLF_BYTES = new byte[] { (byte) CHAR_CR, (byte) CHAR_LF };
    public final static String CR = new String(new char[] { CHAR_CR });
    public final static String LF = new String(new char[] { CHAR_LF });
    /**
     * path separator
     */
    public final static String PATH_SEPARATOR = System.getProperty("path.separator");

    public final static String FILE_SEPARATOR = System.getProperty("file.separator");

    public final static String EMPTY = "".intern();

    /**
     * US ascii encoding
     */
    public final static Charset US_ASCII_CHARSET = Charset.forName("US-ASCII");
    public final static CharsetEncoder US_ASCII_ENCODER = US_ASCII_CHARSET.newEncoder();

    private static Pattern emailPattern = null;

    /**
     * Replaces ${some.property} with a system property. If such a property does not exist, it does not replace.
     * 
     * @param source
     * @return
     */
    public final static String replaceSystemProperties(String source) {
        // null ? unchanged
        if (source == null) {
            return null;
        }
        StringReplacer sr = new StringReplacer() {
            @Override
            public Object getProperty(String key) {
                return System.getProperty(key);
            }
        };
        return sr.replace(source);
    }

    /**
     * Replaces ${some.key} with a key found in map
     * 
     * @param source
     * @param properties
     * @return
     */
    public final static String replaceProperties(String source,
            final Map<String, Object> properties) {
        // null ? unchanged
        if (source == null) {
            return null;
        }
        StringReplacer sr = new StringReplacer() {
            @Override
            public Object getProperty(String key) {
                return properties.get(key);
            }
        };
        return sr.replace(source);
    }

    public static String replaceProperties(String source, final String[] keys,
            final Object[] values) {
        // null ? unchanged
        if (source == null) {
            return null;
        }
        StringReplacer sr = new StringReplacer() {
            @Override
            public Object getProperty(String key) {
                int index = StringUtil.findIndexInArray(key, keys);
                if (index != -1) {
                    return values[index];
                }
                return null;
            }
        };
        return sr.replace(source);
    }

    public static String replaceProperties(
            String source,
            final String key,
            final Object value) {
        // null ? unchanged
        if (source == null) {
            return null;
        }
        return source.replace("${" + key + "}", value.toString());
    }

    /**
     * Looks for key in keys and returns the index or -1 is not present.
     * 
     * @param key
     * @param keys
     * @return
     */
    public static int findIndexInArray(String key, String[] keys) {
        // Object is a null key
        if (key == null) {
            return -1;
        }
        // run through and look for key
        for (int i = 0; i < keys.length; i++) {
            if ((key == null && keys[i] == null) || key.equals(keys[i])) {
                return i;
            }
        }
        // not found
        return -1;
    }

    /**
     * Performs a replacing on an string.
     */
    static abstract private class StringReplacer {
        public abstract Object getProperty(String key);

        private static Pattern replacerPattern = Pattern.compile("\\${1}\\{{1}(.*?)\\}{1}");

        public String replace(String source) {
            StringBuffer result = new StringBuffer("");
            Matcher m = replacerPattern.matcher(source);
            int end = 0;
            int start = 0;
            int index = 0;
            while (m.find()) {
                start = m.start();
                end = m.end();
                String key = source.substring(start + 2, end - 1);
                Object value = getProperty(key);
                if (value != null) {
                    result.append(source.substring(index, start));
                    result.append(value.toString());
                }
                else {
                    result.append(source.substring(index, end));
                }
                index = end;
            }
            if (index < source.length()) {
                result.append(source.substring(index));
            }
            return result.toString();
        }
    }

    public final static String getLastPart(String s, String separator) {
        if (s == null || separator == null) {
            return null;
        }
        int index = s.lastIndexOf(separator);
        if (index != -1) {
            return s.substring(index + separator.length());
        }
        else {
            return s;
        }
    }

    /**
     * Substract first part of a String up to some separator
     * 
     * @param s
     * @return
     */
    public final static String truncateFirstPart(String s, String separator) {
        if (s == null || separator == null) {
            return null;
        }
        int index = s.indexOf(separator);
        if (index != -1) {
            return s.substring(index + separator.length());
        }
        else {
            return s;
        }
    }

    /**
     * Obtains the first part of a String delimited by some separator
     * 
     * @param s
     * @param separator
     * @return
     */
    public final static String getFirstPart(String s, String separator) {
        if (s == null || separator == null) {
            return s;
        }
        int index = s.indexOf(separator);
        if (index != -1) {
            return s.substring(0, index);
        }
        return s;
    }

    /**
     * Returns second part of a String delimited by some separator or the whole
     * string if no match
     * 
     * @param s
     * @param separator
     * @return
     */
    public final static String getSecondPart(String s, String separator) {
        if (s == null || separator == null) {
            return s;
        }
        int index = s.indexOf(separator);
        if (index != -1) {
            return getFirstPart(s.substring(index + separator.length()), separator);
        }
        return s;
    }

    /**
     * Delete last part separated by separator.<br>
     * ej: deleteLastPart("a/b/c","/") will return "a/b<br>
     * ej: deleteLastPart("a/b/c", ":") will return a/b/c<br>
     * 
     * @param s String s
     * @param separator separator token
     * @return String without last part
     */
    public final static String deleteLastPart(String s, String separator) {
        if (s == null || separator == null) {
            return null;
        }
        int index = s.lastIndexOf(separator);
        if (index != -1) {
            return s.substring(0, index);
        }
        else {
            return s;
        }
    }

    /**
     * Delete first part separated by separator.<br>
     * ej: deleteFirstPart("a/b/c","/") will return "b/c<br>
     * ej: deleteFirstPart("a/b/c", ":") will return null<br>
     * 
     * @param s String s
     * @param separator separator token
     * @return String without first part, or null if the separator is not found
     */
    public final static String deleteFirstPart(String s, String separator) {
        if (s == null || separator == null) {
            return null;
        }
        int index = s.indexOf(separator);
        if (index != -1) {
            return s.substring(index + separator.length());
        }
        return null;
    }

    /**
     * gets the index of a certain ocurrence of a substring in a string.
     * 
     * @param s search string
     * @param subString substring to search
     * @param number ocurrence to reach (1,2,3,...). 0 returns 0, or the
     *            string length if reverse
     * @param reverse false: left to right, true: right to left
     * 
     * @return int idx or -1
     */
    public final static int getOcurrence(String s, String subString, int number, boolean reverse) {
        if (reverse) {
            return getOcurrence(s, subString, s.length(), number, 1, reverse);
        }
        return getOcurrence(s, subString, 0, number, 1, reverse);
    }

    /**
     * recursive auxiliary searching
     * 
     * @param subString supplied
     * @param startIndex
     * @param number to reach
     * @param round number
     * @param false: left to right, true: reverse right to left
     * @return int idx
     */
    private final static int getOcurrence(
            String s,
            String subString,
            int startIndex,
            int number,
            int round,
            boolean reverse) {
        // no existe o inicio negativo
        if (startIndex < 0) {
            return startIndex;
        }

        int index = 0;
        // idx = 0
        if (number == 0) {
            return (reverse) ? s.length() : 0;
        }
        if (reverse) {
            index = s.substring(0, startIndex).lastIndexOf(subString);
        }
        else {
            // after the first round, search past the previous ocurrence
            index = s.indexOf(subString, round == 1 ? startIndex : startIndex + 1);
        }
        if (number == round) {
            if (index == -1) {
                return -1;
            }
            else {
                return index;
            }
        }
        // adelantando 1
        round = round + 1;
        // recursive call
        return getOcurrence(s, subString, index, number, round, reverse);
    }

    /**
     * Replaces one string inside a string buffer by another. Ej:
     * <br>
     * String org = "aaa"
     * replaceString( org, "a" , "b" );
     * will result in a "bbb" in the original StringBuffer.
     * 
     * @param org original StringBuffer
     * @param key key to replace
     * @param replkey replacement
     */
    public final static void replaceString(StringBuffer org, String key, String replkey) {
        String s = replaceString(org.toString(), key, replkey);
        org.delete(0, org.length());
        org.append(s);
    }

    /**
     * Replaces one string inside a string by another. Ej:
     * <br>
     * replaceString("aaa","a","b") will result in string with "bbb".
     * 
     * @param org original in String
     * @param key key to replace
     * @param replkey replacement
     * @return String del swap string
     */
    public final static String replaceString(String org, String key, String replkey) {

        StringBuffer res = null;
        int base = 0;
        int len = key.length();
        int idx;
        do {
            idx = org.indexOf(key, base);
            if (idx != -1) {
                if (res == null) {
                    res = new StringBuffer(org.length() + 128);
                }
                res.append(org.substring(base, idx));
                res.append(replkey);
                base = idx + len;
            }
            else if (res == null) {
                return org;
            }
        }
        while (idx != -1);
        res.append(org.substring(base));
        return res.toString();
    }

    /**
     * Remove all ocurrences of a character inside a str. It deletes all
     * ocurrences and it compresses the original String.
     * 
     * @param org String where to remove
     * @param key character to erase
     * @return String without key Character
     */
    public final static String elliminateChar(String org, char key) {
        return replaceString(org, key + "", "");
    }

    /**
     * String[] to List conversion
     * 
     * @param attr String[]
     * @return
     */
    public final static List toList(String[] attr) {
        List l = new ArrayList();
        for (int i = 0; i < attr.length; i++) {
            l.add(attr[i]);
        }
        return l;
    }

    public final static List<String> toList(String str, String separator) {
        return toList(str, separator, false);
    }

    public final static List<String> toList(String str, String separator, boolean trim) {
        List<String> vres = null;

        String tmp0 = ltrim(str, "[");
        String tmp = rtrim(tmp0, "]");

        StringTokenizer st = new StringTokenizer(tmp, separator);
        if (st.countTokens() > 0) {
            vres = new Vector<String>();
            while (st.hasMoreTokens()) {
                if (trim) {
                    vres.add(st.nextToken().trim());
                }
                else {
                    vres.add(st.nextToken());
                }
            }
        }
        return vres;
    }

    /**
     * String to List, lines separated by line break or by some separator string.
     * 
     * @param str
     * @return
     */
    public final static List<Integer> toIntegerList(String str, String separator) {
        return toIntegerList(str, separator, false);
    }

    public final static List<Integer> toIntegerList(String str, String separator, boolean trim)
            throws NumberFormatException {
        List<Integer> vres = null;

        String tmp0 = ltrim(str, "[");
        String tmp = rtrim(tmp0, "]");

        StringTokenizer st = new StringTokenizer(tmp, separator);
        if (st.countTokens() > 0) {
            vres = new Vector<Integer>();
            while (st.hasMoreTokens()) {
                if (trim) {
                    vres.add(Integer.parseInt(st.nextToken().trim()));
                }
                else {
                    vres.add(Integer.parseInt(st.nextToken()));
                }
            }
        }
        return vres;
    }

    /**
     * String to List, divide the string into substrings at intervals
     * specified by an int value.
     * 
     * @param str
     * @param distance
     * @return
     */
    public final static List<String> toList(String str, int distance) {
        List<String> vres = new ArrayList<String>();
        String tmp0 = ltrim(str, "[");
        String tmp = rtrim(tmp0, "]");
        
        int index0 = 0;
        int index1 = distance;
        int length = str.length();
        while (index1 < length) {
            vres.add(str.substring(index0, index1));
            index0 += distance;
            index1 += distance;
        }
        if (index1 != index0) {
            vres.add(str.substring(index0, str.length()));
        }
        return vres;
    }

    /**
     * Join a List with a string
     * 
     * @param list List to convert to string
     * @param separator separator string for join
     * @return string representation of List
     */
    public final static String fromList(List<? extends Object> list, String separator) {
        if (list == null || list.size() == 0) {
            return null;
        }
        Object[] ss = list.toArray(new Object[0]);
        return joinArray(ss, separator);
    }

    /**
     * Join a Array with a string
     * 
     * @param list List to convert to string
     * @param separator separator string for join
     * @return string representation of List
     */
    public final static String fromArray(Object[] list, String separator) {
        if (list == null || list.length == 0) {
            return null;
        }
        String[] ss = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            ss[i] = list[i].toString();
        }
        return joinArray(ss, separator);
    }

    /**
     * Join a Array of int with a string.
     * 
     * @param list List to convert to string
     * @param separator separator string for join
     * @return string representation of List
     */
    public final static String fromArray(int[] list, String separator) {
        if (list == null || list.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            sb.append(list[i]);
            if (i < list.length - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Split the original string into an array of substrings
     * 
     * @param str String to split
     * @param separator separator String for split
     * @return List of converted string
     */
    public final static String[] toArray(String str, String separator) {
        List<String> l = toList(str, separator);
        if (l == null) {
            return new String[0];
        }
        return l.toArray(new String[l.size()]);
    }

    /**
     * Join a Set with a string
     * 
     * @param set Set to convert to string
     * @param separator separator string for join
     * @return string representation of Set
     */
    public static String fromSet(Set<String> set, String separator) {
        if (set != null) {
            String[] ss = set.toArray(new String[0]);
            return joinArray(ss, separator);
        }
        return null;
    }

    /**
     * Join a Set with number elements with a string
     * 
     * @param set Set to convert to string. Set must be of a type implemented
     *            from Number.
     * @param separator separator string for join
     * @return string representation of Set
     * 
     */
    public static String fromSet2(Set<? extends Number> set, String separator) {
        if (set != null) {
            Number[] ss = set.toArray(new Number[0]);
            return joinArray(ss, separator);
        }
        return null;
    }

    public static String fromList2(List<? extends Number> set, String separator) {
        if (set != null) {
            Number[] ss = set.toArray(new Number[0]);
            return joinArray(ss, separator);
        }
        return null;
    }

    /**
     * Join a Collection with a string
     * 
     * @param col Collection to convert to string
     * @param separator separator string for join
     * @return string representation of Set
     */
    public static String fromCollection(Collection<? extends Object> col, String sep) {
        StringBuffer sb = new StringBuffer();
        boolean flag = false;
        for (Object obj : col) {
            if (!flag) {
                flag = true;
            }
            else {
                sb.append(sep);
            }
            if (obj instanceof String) {
                sb.append((String) obj);
            }
            else {
                sb.append(obj.toString());
            }
        }
        return sb.toString();
    }

    /**
     * remove leading spaces
     * 
     * @param in_str original input string
     * @return ltrimmed string
     */
    public final static String ltrim(String in_str) {
        return ltrim(in_str, " ");
    }

    /**
     * remove leading characters contained into a String
     * 
     * @param in_str original input string
     * @param in_chr characters that we wish to delete
     * @return ltrimmed string
     */
    public final static String ltrim(String in_str, String in_chr) {
        int i = 0;
        while ((i < in_str.length()) && (in_chr.indexOf(in_str.charAt(i)) != -1)) {
            i++;
        }
        String tmp = in_str.substring(i);
        return tmp;
    }

    /**
     * remove leading characters
     * 
     * @param in_str original input string
     * @param in_chr character that we wish to delete
     * @return ltrimmed string
     */
    public final static String ltrim(String in_str, char in_chr) {
        int i = 0;
        while ((i < in_str.length()) && (in_str.charAt(i) == in_chr)) {
            i++;
        }
        String tmp = in_str.substring(i);
        return tmp;
    }

    /**
     * remove white spaces
     * 
     * @param in_str original input string
     * @return trimmed string
     */
    public final static String rtrim(String in_str) {
        return rtrim(in_str, " ");
    }

    /**
     * remove trailing characters contained into a String
     * 
     * @param in_str original input string
     * @param in_chr characters that we wish to delete
     * @return trimmed string
     */
    public final static String rtrim(String in_str, String in_chr) {
        String chr = in_chr;
        int j = 0;
        j = in_str.length();
        while ((j > 0) && (chr.indexOf(in_str.charAt(j - 1)) != -1)) {
            j--;
        }
        String tmp = in_str.substring(0, j);
        return tmp;
    }

    /**
     * remove trailing characters
     * 
     * @param in_str original input string
     * @param in_chr character that we wish to delete
     * @return trimmed string
     */
    public final static String rtrim(String in_str, char in_chr) {
        char chr = in_chr;
        int j = 0;
        j = in_str.length();
        while ((j > 0) && (in_str.charAt(j - 1) == chr)) {
            j--;
        }
        String tmp = in_str.substring(0, j);
        return tmp;
    }

    /**
     * trim
     * 
     * @param in_str original input string
     * @return trimmed string
     */
    public final static String btrim(String in_str) {
        return btrim(in_str, " ");
    }

    /**
     * trim
     * 
     * @param in_str original input string
     * @param in_chr characters to be truncated
     * @return trimmed string
     */
    public final static String btrim(String in_str, String in_chr) {
        String chr = in_chr;
        return ltrim(rtrim(in_str, chr), chr);
    }

    /**
     * trim
     * 
     * @param in_str original input string
     * @param in_chr character to be truncated
     * @return trimmed string
     */
    public final static String btrim(String in_str, char in_chr) {
        char chr = in_chr;
        return ltrim(rtrim(in_str, chr), chr);
    }

    /**
     * replaces a character for another
     * 
     * @param q string
     * @param in character to be found
     * @param out character to replace
     * @return
     */
    public final static String replaceChar(String q, char in, char out) {
        int idx = q.indexOf(in);
        if (idx == -1) {
            return q;
        }
        return q.replace(in, out);
    }

    /**
     * Deletes all characters of a match string.
     * 
     * @param org original string
     * @param chars characters to be erased
     * @return String without erased String
     */
    public final static String deleteChars(String org, String chars) {
        StringBuffer buff = new StringBuffer();
        int len = org.length();
        for (int i = 0; i < len; i++) {
            char ch = org.charAt(i);
            if (chars.indexOf(ch) == -1) {
                buff.append(ch);
            }
        }
        return buff.toString();
    }

    /**
     * Determine if a string is blank.
     * 
     * @param org string to be investigated
     * @return boolean true if string is null or is empty.
     */
    public final static boolean isBlank(String org) {
        if (org == null) {
            return true;
        }
        String br = org.trim();
        return br.length() == 0;
    }

    /**
     * remove repeated ocurrences of a character in a String by a single
     * ocurrence.
     * 
     * @param org original String
     * @param che char to check repeated
     * @return String without repeated
     */
    public final static String eraseRepeatedChars(String org, char che) {
        StringBuffer buff = new StringBuffer();
        int len = org.length();
        boolean waslast = false;
        for (int i = 0; i < len; i++) {
            char ch = org.charAt(i);
            if (ch == che) {
                if (!waslast) {
                    buff.append(ch);
                }
                waslast = true;
            }
            else {
                buff.append(ch);
                waslast = false;
            }
        }
        return buff.toString();
    }

    /**
     * uses \" to remove outside quotation marks
     * 
     * @param s original string
     * @return String without quotationMarks if exist
     */
    public final static String stripQuotes(String s) {
        if (s == null) {
            return s;
        }
        int i = s.length();
        if (i < 2) {
            return s;
        }
        if (s.charAt(0) == '"' && s.charAt(i - 1) == '"') {
            return s.substring(1, i - 1);
        }
        return s;
    }

    /**
     * determines if letters are all capitals
     * 
     * @param s String
     * @return boolean if s are uppercased
     */
    public final static boolean isAllUpperCase(String s) {
        return s.toUpperCase().equals(s);
    }

    /**
     * uppercases the first character
     * 
     * @param s string
     * @return String upperCased
     */
    public final static String capitalize(String s) {
        String s1 = null;
        String s2 = new Character(s.charAt(0)).toString().toUpperCase();
        if (s.length() > 1) {
            s1 = s2 + s.substring(1);
        }
        else {
            s1 = s2;
        }
        return s1;
    }

    /**
     * strips package prefix
     * 
     * @param aString
     */
    public static String stripPackageName(String aString) {
        int n;
        n = aString.lastIndexOf('.');
        if (n == -1) {
            return aString;
        }
        return aString.substring(n + 1, aString.length());
    }

    /**
     * Builds a string of characters. Same character, some times.
     * 
     * @param size length of string
     * @param ch character
     * @return String with only a repeated character.
     */
    public final static String charString(int size, char ch) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * expands a string too a "tosize" length
     * 
     * @param str String to expand
     * @param tosize length of final string
     * @param ch filler character
     * @param mode int {@link EXPAND_LEFT, EXPAND_RIGHT}
     * @return padded String
     */
    public final static String expandString(String str, int tosize, char ch, int mode) {
        int len = str.length();
        if (len < tosize) {
            int num = tosize - len;
            switch (mode) {
                case EXPAND_LEFT:
                    return charString(num, ch) + str;
                case EXPAND_RIGHT:
                    return str + charString(num, ch);
                default:
                    throw new Error("No valid EXPAND MODE");
            }
        }
        return str;
    }

    /**
     * This mode will expand Left to complete the target length.
     * 
     * @see expandString
     */
    public final static int EXPAND_LEFT = 0;
    /**
     * This mode will expand Right to complete the target length.
     * 
     * @see expandString
     */
    public final static int EXPAND_RIGHT = 1;

    /**
     * fills a long with zeros to left
     * 
     * @param number original numerical valus
     * @param size final size
     * @return numerical value expnaded
     */
    public final static String zeroPadd(long number, int size) {
        String str = number + "";
        return expandString(str, size, '0', EXPAND_LEFT);
    }

    /**
     * fills an integer with left zeros to length.
     * 
     * @param number original numerical valus
     * @param size final size
     * @return numerical value expanded
     */
    public final static String zeroPadd(int number, int size) {
        return zeroPadd((long) number, size);
    }

    /**
     * fills a string with left zeros to the given length.
     * 
     * @param str original string
     * @param size final size.
     * @return numerical value expanded.
     */
    public final static String zeroPadString(String str, int size) {
        return expandString(str, size, '0', EXPAND_LEFT);
    }


    /**
    * sorts an String array 
    * @param A String
    * @return void
    */
   public final static void sort(String[] A) {
      for (int lastPlace = A.length - 1; lastPlace > 0; lastPlace--) {
         int maxLoc = 0;
         for (int j = 1; j <= lastPlace; j++) {
            if (A[j].compareTo(A[maxLoc]) > 0) {
               maxLoc = j;
            }
         }
         String temp = A[maxLoc];
         A[maxLoc] = A[lastPlace];
         A[lastPlace] = temp;
      }
   }

   /**
    * Removes all charcters that are not numbers from the suplied string.
    * Just number characters (0 to 9) are allowed.
    * @param str
    * @return
    */
   public static String removeNotNumbers(String str){
      if (str == null)
         return new String();
      
      StringBuffer sb = new StringBuffer();
      for (int i=0 ; i<str.length() ; i++)
         if ((str.charAt(i) >= '0') && (str.charAt(i) <='9'))
            sb.append(str.charAt(i));
      return sb.toString();
   }

   
   /**
     * Verifies if an object is null or some empty. Similar to SQL expressions:
     * null or void String. It also works for Hashtable and Vector objects.
     * 
     * @param o Object to check or null
     * @return boolean true if null or empty, false in other case
     */
    private final static boolean isNULL(Object o) {
    	if(o == null){
        	return true;
        }
    	if (o instanceof String){
    		if(((String)o).length() == 0){
    			return true;
    		}else{
    			return false;
    		}
    	}
    	if (o instanceof Hashtable){
        	if(((Hashtable)o).size() == 0){
    			return true;
    		}else{
    			return false;
    		}
    	}
    	if (o instanceof Vector){
        	if(((Vector)o).size() == 0){
    			return true;
    		}else{
    			return false;
    		}
    	}
    	return false;
    }

    public final static String cutStringToLength(String str, int numsize) {
        return cutStringToLength(str, numsize, "...", false);
    }


    /**
     * Reduce the length of a string for a max numsize length.
     * 
     * @param str
     * @param numsize
     * @param terminator
     * @param nicely
     * @return
     */
    public final static String cutStringToLength(String str, int numsize, String terminator,
            boolean nicely) {
        int len = str.length();
        if (len <= numsize) {
            return str;
        }
        int candidate = numsize - terminator.length();
        if (nicely && candidate > 0) {
            candidate = str.lastIndexOf(' ', candidate - 1);
            if (candidate == -1) {
                return terminator;
            }
            candidate++;
        }
        return str.substring(0, candidate) + terminator;
    }

    public static int strSpan(String str, String charSet) {
        int i;
        for (i = 0; i < str.length(); i++) {
            if (charSet.indexOf(str.charAt(i)) == -1) {
                break;
            }
        }
        return i;
    }


    public final static int strCSpan(String str, String charSet) {
        int i;
        for (i = 0; i < str.length(); i++) {
            if (charSet.indexOf(str.charAt(i)) != -1) {
                break;
            }
        }
        return i;
    }


    public final static boolean match(String pattern, String string) {
        int p = 0;

        while (true) {
            // skip single '|', the rest will deal with '||'
            int s = 0;

            while (true) {
                boolean sEnd = s >= string.length(), pEnd = p >= pattern.length()
                        || pattern.charAt(p) == '|';
                if (sEnd && pEnd) {
                    return true;
                }
                if (sEnd || pEnd) {
                    break;
                }

                if (pattern.charAt(p) == '?')
                { // ok
                }
                else if (pattern.charAt(p) == '*') {
                    int i;
                    p++;
                    int bar = pattern.indexOf('|', p);
                    String tail = (bar == -1) ? pattern.substring(p) : pattern.substring(p, bar);
                    for (i = string.length(); i >= s; --i) {
                        if (match(tail, string.substring(i))) {
                            return true;
                        }
                    }
                    break;
                }
                else {
                    if (pattern.charAt(p) != string.charAt(s)) {
                        break;
                    }
                }
                p++;
                s++;
            }
            p = pattern.indexOf('|', p);
            if (p == -1) {
                return false;
            }
            p++;
        }
    }


    public final static int sameLength(String str1, String str2) {
        int i;
        for (i = 0; i < str1.length() && i < str2.length(); i++) {
            if (str1.charAt(i) != str2.charAt(i))
            {
                break;
            }
        }
        // returns number of equals
        return i;
    }

    public final static int charCount(String str, char c) {
        int n = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    public final static String[] splitStr(String str) {
        StringTokenizer st = new StringTokenizer(str);
        int n = st.countTokens();
        String[] strs = new String[n];
        for (int i = 0; i < n; i++) {
            strs[i] = st.nextToken();
        }

        return strs;
    }


    public final static String[] splitStr(String str, String token) {
        StringTokenizer st = new StringTokenizer(str, token);
        int n = st.countTokens();
        String[] strs = new String[n];
        for (int i = 0; i < n; i++) {
            strs[i] = st.nextToken();
        }
        return strs;
    }


    public final static List splitStrToList(String str, String token) {
        return toList(splitStr(str, token));
    }


    public final static String flattenStrarr(String[] strs) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < strs.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(strs[i]);
        }
        return sb.toString();
    }


    public static String pad(String s, int n) {
        int l = s.length();

        if (l == n) {
            return s;
        }
        else if (l > n) {
            return s.substring(0, n);
        }
        else {
            char[] carr = new char[n];
            s.getChars(0, l, carr, 0);
            while (l < n) {
                carr[l++] = ' ';
            }
            return new String(carr);
        }
    }


    public static int countCharacter(String str, char ch) {
        int len = str.length();
        int count = 0;

        for (int i = 0; i < len; i++)
            if (str.charAt(i) == ch) {
                count++;
            }

        return count;
    }


    public static String reverse(String str) {
        StringBuffer sb = new StringBuffer(str);
        sb = sb.reverse();
        return sb.toString();
    }

    /**
     * @param astring
     * @return
     */
    public final static String escapeToDBString(String astring) {
        if(astring == null || astring.equals("")) return astring;
        // backslashes first, so the ones added for quotes are not doubled
        astring = replaceString(astring , "\\" , "\\\\");
        astring = replaceString(astring , "'"  , "''");
        astring = replaceString(astring , "\"" , "\\\"");
        return astring;
    }


    public static String joinArray(Object[] str, String sep) {
        StringBuffer sb = new StringBuffer();
        boolean flag = false;
        for (int i = 0; i < str.length; i++) {
            if (!flag) {
                flag = true;
            }
            else {
                sb.append(sep);
            }
            if (str[i] instanceof String) {
                sb.append((String) str[i]);
            }
            else {
                sb.append(str[i].toString());
            }
        }
        return sb.toString();
    }
    
    public static String[] splitIntoArray(String str, String sep) {
    	if (str == null) return new String[0];
    	
    	StringTokenizer st = new StringTokenizer(str, sep);
 	    int elements = st.countTokens();
    	String[] split = new String[elements];
    	for (int i = 0; i < elements; i++) {
     	      split[i] = st.nextToken();
     	}
    	return split;
    }

    public static String generateRandomString(int length) {
        return generateRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", length);
    }

    public static String generateRandomString(String subset, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            sb.append(generateRandomCharacter(subset));
        }
        return sb.toString();
    }

    public static char generateRandomCharacter(String subset) {
        int len = subset.length();
        return subset.charAt((int) (len * Math.random()));
    }


    public static String cutToLength(String str, int lenc) {
        int len = str.length();
        if (len > lenc) {
            str = str.substring(0, lenc);
        }
        return str;
    }
    
    
    public static int compare(String arg0, String arg1) {
        if (arg0 == null && arg1 == null)
            return 0;
        if (arg0 == null)
            return 1;
        if (arg1 == null)
            return -1;

        return arg0.compareTo(arg1);
    }
    
    /**
     * Removes trailing characters from the char set. Splits "/a/b/" into "/a/b"
     * if toRemove is "/"
     * 
     * @param org String where to remove
     * @param toRemove String containing all the charcaters to remove
     * @return String without trailing charcters if exist.
     */
    public static String removeTrailingCharsFromSet(String org, String toRemove) {
        StringBuffer sb = new StringBuffer();
        String dir = org;
        int len = dir.length();
        for (int i = 0; i < len; i++) {
            char ch = dir.charAt(len - 1 - i);
            if (sb.length() == 0 && toRemove.indexOf(ch) != -1) {
                continue;
            }
            sb.append(ch);
        }
        return sb.reverse().toString();
    }


	public static List<List<String>> parseAsColumns(BufferedReader br) throws IOException{
		List<List<String>> result = new ArrayList<List<String>>();
        List<String> l = new ArrayList<String>();
		
		// read first line (ignoring it)
		String line = br.readLine();
        line = br.readLine();
        
        int start = 0;
        int end = 0;
        String name = "";
        // split the text with space delimiters  
        while ((end = line.indexOf(' ', start+1)) != -1) {
        	l.add(line.substring(start, end));
        	start = findEnd(line, end+1);
        }
        l.add(line.substring(start, line.length()));
        result.add(l);
        start = 0;
        end = 0;
        
        while ((line = br.readLine()) != null) {
        	l = new ArrayList<String>();
        	end = 0;
        	start = 0;
        	while ((end = line.indexOf(' ', start)) != -1) {
        		l.add(line.substring(start, end));
            	start = findEnd(line, end+1);
            }
        	l.add(line.substring(start, line.length()));
            result.add(l);
        }
		return result;
	}

	/**
	 * Given an index value and a line of text, finds the position of the first not space character occurring after index value.
	 * 
	 * @param line
	 * @param fromIndex
	 * @return
	 */
	private static int findEnd(String line, int fromIndex) {
		int t = fromIndex;
		while (t < line.length()){
			char c = line.charAt(t++);
			if (c != ' '){
				t--;
				break;
			}
		}
		return t;
	}

	/**
	 * Truncates the string removing length characters.
	 * 
	 * @param s
	 * @param length
	 * @param mode, if mode equals 1 remove from the end, otherwise remove from the start of the string.
	 * @return truncated string or same string if can not be truncated.
	 */
	public static String truncate(String s, int length, int mode) {
		if (s != null){
			int slength = s.length();
			if (slength >= length){
				if (1 == mode){
					return s.substring(0, (slength - length));
				}
				else{
					return s.substring(length);
				}
			}
		}
		return s;
	}

	/**
	 * 
	 * @param string
	 * @param subString
	 * @return
	 */
	public static String removeIfStartsWith(String string, String subString) {
		if (string != null){
			if (string.startsWith(subString)){
				return string.substring(subString.length());
			}
			else{
				return string;
			}
		}
		return null;
	}

	/**
	 * Checks containment of a character inside a string. If there is a character c, returns true, else
	 * returns false.
	 * 
	 * @param s, String to be checked.
	 * @param c, character to be check for containment.
	 * @return
	 */
	public static boolean containsChar(String s, char c) {
		if (!ObjectHelper.isVoid(s)){
			for (char n:s.toCharArray()){
				if (c == n){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @param string
	 * @param endString
	 * @return
	 */
	public static boolean endsWith(String string, String endString) {
		if (ObjectHelper.isVoid(string) || ObjectHelper.isVoid(endString) || (string.length() < endString.length())){
			return false;
		}
		int index1 = string.length()-endString.length();
		int index2 = string.length();
		return (string.substring(index1,index2).equals(endString));
	}

	/**
	 * 
	 * @param key
	 * @param array
	 * @return
	 */
	public static boolean isInArray(String key, String[] array) {
		if (ObjectHelper.isVoid(key)){
			return false;
		}
		if (array != null){
			for (String s:array) {
				if (key.equals(s)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Deletes the suffix starting at the last dot.
	 * 
	 * @param string
	 * @return
	 */
	public static String removeSuffix(String string) {
		if (!ObjectHelper.isVoid(string)){
			int index = string.lastIndexOf('.');
			if(index != -1){
				return string.substring(0, index);
			}
			else{
				return string;
			}
		}
		return null;
	}
	
	/**
	 * Tool to print the content of a string to an output stream
	 * @param os
	 * @return
	 */
	public static void toOutputStream(String content, OutputStream os) throws IOException{
		os.write(content.getBytes());
		os.flush();
	}


    /**
     * 
     * @param string
     * @param prefix
     * @return
     */
    public static boolean startsWithIgnoreCase(String string, String prefix) {
        if (string == null){
            return false;
        }
        return string.toLowerCase().startsWith(prefix.toLowerCase());
    }
    
    
	public static Set<String> toSet(String str, String separator) {
		return toSet(str, separator, true);
	}

	public static Set<String> toSet(String str, String separator, boolean trim)  {
		Set<String> s = new HashSet<String>();
		
	    List<String> vres = null;

	    String tmp0 = ltrim(str, "[");
	    String tmp = rtrim(tmp0, "]");
	    
	    StringTokenizer st = new StringTokenizer(tmp, separator);
	    if (st.countTokens() > 0){
	        while (st.hasMoreTokens()) {
	          if(!trim){
	              s.add(st.nextToken());
	          }else{
	              s.add(st.nextToken().trim());	        	  
	          }
	        }
	    }
	    return s;
	}

    /**
     * Checks an e-mail address against the e-mail pattern. The pattern is compiled
     * the first time the method is invoked.
     * 
     * @param email, address to check
     * @return true if the address matches the pattern
     */
	public static synchronized boolean isEmailValid(String email){
	    if (emailPattern == null) {
	        emailPattern = Pattern.compile(EMAIL_PATTERN);
        }
        return emailPattern.matcher(email).find();
	}
	
	/**
	 * Testing areas
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
	    try {
		    System.out.println("\b");
		    System.out.println("\b");
		    System.out.println("\b");
		    System.out.println("\b");
	    }catch (Exception e){}
 	}

	
	
	public static String trimLineBreaks(String s) {
		return (rtrim(rtrim(rtrim(rtrim(s, NEW_LINE), CRLF), CR), LF));
	}
	
	public static String trimAllInvisible(String s) {
		return (rtrim(rtrim(rtrim(rtrim(s, NEW_LINE), CRLF), CR), LF));
	}

	
	public static byte[] stringToBytesASCII(String str) {
	    byte[] b = new byte[str.length()];
	    for (int i = 0; i < b.length; i++) {
	        b[i] = (byte) str.charAt(i);
	    }
	    return b;
	}
	
	public static  byte[] stringToBytesUTF(String str) {
	    byte[] b = new byte[str.length() << 1];
	    for(int i = 0; i<str.length(); i++) {
	        char strChar = str.charAt(i);
	        int bpos = i << 1;
	        b[bpos] = (byte) ((strChar&0xFF00)>>8);
	        b[bpos + 1] = (byte) (strChar&0x00FF);
	    }
	    return b;
	}
	
	
	/**
	 * Recognizes simple Strings not null and good length. It
	 * does not recognize numbers.
	 * <br>
	 * If troubles is found, it throws a simple Exception containing
	 * the details
	 * 
	 * @param id simple String
	 * @param minL min length
	 * @param maxL max length
	 * @param error message
	 * @exception IllegalArgumentException
	 */
	public static void assertExistsInLength(String id, int minL, int maxL, String error) {
		if (id == null || id.length() < minL || id.length() > maxL){
			throw new IllegalArgumentException(error);
		}
	}
	

	
}
