package net.dramerio.util.xmap;

import com.welmevio.util.ArrayUtil;
import com.welmevio.util.InitializableBaseMap;
import com.welmevio.util.Spec;
import com.welmevio.util.SpecifiableUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.EnumUtil;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.TransformList;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.Log;

public class XMLMarshallableUtil {
    private static final ClassLog log = ClassLog.getClassLog("[XMAPUTIL]");
    private static final String NULL_DATE = "";
    private static final String NULL_TEMP = "";
    private static final String NULL_OBJ = "";

    private XMLMarshallableUtil() {
    }

    public static String getStringParameter(final Map m, final String paramName, final String paramHumanReadableName, final boolean mandatory) throws InvalidFormatException {
        String result = null;
        Object o = m != null ? m.get(paramName) : null;
        result = o instanceof String ? (String) o : null;

        if (mandatory && ObjectHelper.isVoid(result)) {
            throw new InvalidFormatException("Missing field " + (paramHumanReadableName != null ? paramHumanReadableName : paramName));
        }

        return result;
    }

    /**
     * @param m         the map
     * @param key       the key to the value or not to be found
     * @param mandatory Tells if the key is mandatory, so retrieved value must not be void
     * @param def       Default value in case of even key not founds or void
     *
     * @return a boolean
     *
     * @throws InvalidFormatException if the value is mandatory and void
     */
    public static boolean getBoolean(final Map m, final String key, final boolean mandatory, final boolean def)
            throws InvalidFormatException {
        String s = getStringParameter(m, key, (String) null, mandatory);

        if (ObjectHelper.isVoid(s)) {
            return def;
        }

        return ObjectHelper.isTrue(s);
    }

    /**
     * @param m         the map
     * @param key       the key to the value
     * @param mandatory Tells if the key is mandatory, so retrieved value must not be void
     *
     * @return whether the stored value is considered true by ObjectHelper.isTrue
     */
    public static boolean getBoolean(final Map m, final String key, final boolean mandatory)
            throws InvalidFormatException {
        String s = getStringParameter(m, key, (String) null, mandatory);
        return ObjectHelper.isTrue(s);
    }

    public static boolean getBoolean(final Map m, final String key)
            throws InvalidFormatException {
        return getBoolean(m, key, true);
    }

    public static void setBoolean(final Map m, final String key, final boolean value, final boolean useTrueFalse) {
        if (useTrueFalse) {
            m.put(key, value ? "true" : "false");
        } else {
            m.put(key, value ? "1" : "0");
        }
    }

    public static void setBoolean(final Map m, final String key, final boolean value) {
        setBoolean(m, key, value, true);
    }

    /**
     * @param m   the map
     * @param key the key to the value
     * @param def Default value in case of even key not founds or void
     *
     * @return a integer
     */
    public static int getInt(final Map m, final String key, final int def) throws InvalidFormatException {
        return ObjectHelper.getInt(key, m, def);
    }

    public static int getIntX(final Map m, final String key, final String systemPropName, final int def) throws InvalidFormatException {
        String value = System.getProperty(systemPropName);

        if (ObjectHelper.isNotVoid(value)) {
            return Integer.parseInt(value);
        }

        return ObjectHelper.getInt(key, m, def);
    }

    /**
     * Load an int. Will throw an exception if it does not exist
     */
    public static int getInt(final Map m, final String key) throws InvalidFormatException {
        return Integer.parseInt(getStringParameter(m, key, (String) null, true));
    }

    public static int getIntX(final Map m, final String key, final String systemPropName) throws InvalidFormatException {
        String value = System.getProperty(systemPropName);

        if (ObjectHelper.isNotVoid(value)) {
            return Integer.parseInt(value);
        }

        return Integer.parseInt(getStringParameter(m, key, (String) null, true));
    }


    /**
     * Load an array of integers . Will throw an exception if it does not exist
     */
    public static int[] getIntArray(final Map m, final String key) throws InvalidFormatException {
        String tmp = getStringParameter(m, key, (String) null, true);

        List<String> l = StringUtil.toList(tmp, ",");

        if (l != null) {
            int[] ii = new int[l.size()];

            for (int i = 0; i < ii.length; i++) {
                ii[i] = Integer.parseInt(l.get(i));
            }

            return ii;
        }

        return new int[0];
    }

    /**
     * Stores an integer into the map
     */
    public static void setInt(final Map m, final String key, final int value) {
        m.put(key, "" + value);
    }

    /**
     * Stores an array of integers into the map
     */
    public static void setIntArray(final Map m, final String key, final int[] values) {
        m.put(key, StringUtil.fromArray(values, ","));
    }

    /**
     * Stores an array of Objects into the map
     */
    public static void setArray(final Map m, final String key, final Object[] values) {
        if (values != null) {
            m.put(key, StringUtil.fromArray(values, ","));
        }
    }

    /**
     * Reads a long out of the map, will throw an exception if it is missing.
     */
    public static long getLong(final Map m, final String key) throws InvalidFormatException {
        return Long.parseLong(getString(m, key));
    }

    /**
     * Reads a long out of the map,
     */
    public static long getLong(final Map m, final String key, final long def) throws InvalidFormatException {
        return ObjectHelper.getLong(key, m, def);
    }

    /**
     * Stores a long into the map.
     */
    public static void setLong(final Map m, final String key, final long value) {
        m.put(key, "" + value);
    }

    /**
     * Gets a double out of the map, will throw an exception if it is missing.
     */
    public static double getDouble(final Map m, final String key) {
        return Double.parseDouble(getString(m, key));
    }

    /**
     * Stores a double into the map.
     */
    public static void setDouble(final Map m, final String key, final double def) {
        m.put(key, "" + def);
    }

    /**
     * Gets a double out of the map, will throw an exception if it is missing and "mandatory" is true.
     */
    public static Double getDouble(final Map m, final String key, final boolean mandatory) {
        String s = (String) m.get(key);

        if (mandatory && ObjectHelper.isVoid(s)) {
            throw new InvalidFormatException("Missing field " + key);
        }

        if (ObjectHelper.isVoid(s)) {
            return null;
        }

        return Double.parseDouble(getString(m, key));
    }

    /**
     * Gets a double out of the map, will give the default value if it is missing (null or void)
     */
    public static Double getDouble(final Map m, final String key, final double def) {
        String s = (String) m.get(key);

        if (ObjectHelper.isVoid(s)) {
            return def;
        }

        return Double.parseDouble(getString(m, key));
    }

    /**
     * Reads a string out of the map.
     */
    public static String getString(final Map m, final String key) {
        return (String) m.get(key);
    }

    /**
     * Gets a string out of the map.
     */
    public static String getString(final Map m, final String key, final String def) {
        String s = (String) m.get(key);
        return s != null ? s : def;
    }

    /**
     * Stores a string into the map.
     */
    public static void setString(final Map m, final String key, final String value) {
        m.put(key, value);
    }

    /**
     * Gets a Date from the map
     */
    public static Date getDate(final Map m, final String key, final Date def) throws InvalidFormatException {
        String str = getString(m, key);

        if (NULL_DATE.equals(str)) {
            return def;
        }

        if (m.containsKey(key)) {
            long lng = getLong(m, key);
            return new Date(lng);
        }

        return def;
    }

    /**
     * Gets a Date from the map
     */
    public static Date getDate(final Map m, final String key) throws InvalidFormatException {
        String str = getString(m, key);

        if (NULL_DATE.equals(str)) {
            return null;
        }

        long lng = getLong(m, key);
        return new Date(lng);
    }

    /**
     * Stores a Date into the map
     */
    public static void setDate(final Map m, final String key, final Date value) {
        if (value != null) {
            long lng = value.getTime();
            setLong(m, key, lng);
        } else {
            setString(m, key, NULL_DATE);
        }
    }

    /**
     * Gets a Long from the map
     */
    public static Long getLongObject(final Map m, final String key) throws InvalidFormatException {
        String str = getString(m, key);

        if (str == null) {
            return null;
        }

        return new Long(str);
    }

    /**
     * Stores a Long into the map.
     * If null, the field does not appear in the map.
     */
    public static void setLongObject(final Map m, final String key, final Long value) {
        if (value != null) {
            setLong(m, key, value.longValue());
        }
    }

    /**
     * Gets the class node in the map, which MUST contain the class name of the object to obtain.
     */
    public static String getObjectClass(final Map m) {
        try {
            return getString(m, "class");
        } catch (Exception exx) {
            exx.printStackTrace();
            throw new RuntimeException("NOTMEMBER");
        }
    }

    /**
     * Stores the class name of an object, a pointer to it, into a map.
     */
    public static void setObjectClass(final Map m, final Object th) {
        String cname = th.getClass().getName();
        setString(m, "class", cname);
    }

    /**
     * Reads an object from a xmap. The object must contain the 'class' field with
     * the name of the class to use for having the object inflated.
     *
     * @param mm        the map
     * @param classname either null or the name of the class for inflating the object from the map.
     *                  If it's null it obtains the class from the map.
     *
     * @return an Object from the map.
     */
    public static Object getObjectFromMap(final Map mm, String classname) {
        if (classname == null) {
            classname = getObjectClass(mm);
        }

        try {
            if (!isMarshallableClassName(classname)) {
                throw new IllegalArgumentException("Class " + classname + " does not implement XMLMarshallable");
            }

            XMLMarshallable xmarsh = (XMLMarshallable) ClassFactoryManager.getGlobal().getInstance(classname, mm);
            xmarsh.fromXMap(mm);
            return xmarsh;
        } catch (Exception exx) {
            Log.warn("XMLMarshallableUtil. Error[" + exx.getMessage() + "] instantiating class " + classname + " from xmap: " + mm);
            exx.printStackTrace();
            throw new RuntimeException("BADOBJ");
        }
    }

    /**
     * Tells whether the named class, when it can be resolved, implements XMLMarshallable.
     * Names that are not resolvable as classes are left to the class factory.
     */
    private static boolean isMarshallableClassName(final String classname) {
        if (classname == null) {
            return true;
        }

        try {
            Class<?> cl = Class.forName(classname, false, XMLMarshallableUtil.class.getClassLoader());
            return XMLMarshallable.class.isAssignableFrom(cl);
        } catch (ClassNotFoundException e) {
            return true;
        } catch (LinkageError e) {
            return true;
        }
    }

    /**
     * Reads an object from a xmap. The object must contain the 'class' field with
     * the name of the class to use for having the object inflated.
     *
     * @param mm the map
     *
     * @return an Object from the map.
     */
    public static Object getObjectFromMap(final Map mm) {
        return getObjectFromMap(mm, (String) mm.get("class"));
    }

    /**
     * Reads the object from the given name.
     */
    public static Object getObjectWithClass(final Map m, final String key, final String classname) {
        Object mm = m.get(key);

        if (mm == null || !(mm instanceof Map)) {
            return null;
        }

        return getObjectFromMap((Map) mm, classname);
    }

    /**
     * Reads the object which name is key and it's class extracted from
     * the class field.
     */
    public static Object getObject(final Map m, final String key) {
        return getObjectWithClass(m, key, (String) null);
    }

    /**
     * Stores an object in an XMLMarshallable value which children field value will be obtained by invoking the
     * method toXMap(). The class member will be resolved with the implementer of toXMap().
     *
     * @param m   the map
     * @param key the key for pointing the XMLMarshallable object
     * @param obj the value
     */
    public static void setObject(final Map m, final String key, final XMLMarshallable obj) {
        setObject(m, key, obj, true);
    }

    /**
     * Stores an object in an XMLMarshallable value which children field value will be obtained by invoking the
     * method toXMap(). The class member will be resolved with the implementer of toXMap().
     *
     * @param m            the map
     * @param key          the key for pointing the XMLMarshallable object
     * @param obj          the value
     * @param includeClass true if the class name member should be included
     */
    public static void setObject(final Map m, final String key, final XMLMarshallable obj, final boolean includeClass) {
        if (obj != null) {
            Map mm = obj.toXMap();

            if (!includeClass) {
                mm.remove("class");
            }

            m.put(key, mm);
        }
    }

    public static List<? extends XMLMarshallable> getList(final Map m, final String key) {
        List lst = XMapUtil.getMultipleChild(m, key, "object");

        List retval = new ArrayList();

        if (lst != null) {
            Iterator it = lst.iterator();

            while (it.hasNext()) {
                Map mm = (Map) it.next();
                retval.add(getObjectFromMap(mm, null));
            }
        }

        return retval;
    }

    /**
     * Stores a List of XMLMarshallable objects.The field 'class' of each map will point to
     * the class name resolved by the object implementing the toXMap() method.
     *
     * @param m   the map
     * @param key for pointing the list
     * @param lst to be stored
     */

    public static void setList(final Map m, final String key, final List<? extends XMLMarshallable> lst) {
        setList(m, key, lst, "object", true);
    }

    public static void setList(final Map m, final String key, final List<? extends XMLMarshallable> lst, final String tagName, final boolean includeClass) {
        Iterator it = lst.iterator();
        Map m2 = new HashMap();

        if (includeClass) {
            m.put(key, m2);

            while (it.hasNext()) {
                XMLMarshallable xx = (XMLMarshallable) it.next();
                Map mm = xx.toXMap();
                XMapUtil.addMultipleChild(m2, tagName, mm);
            }
        } else {
            m.put(key, m2);

            while (it.hasNext()) {
                XMLMarshallable xx = (XMLMarshallable) it.next();
                Map mm = xx.toXMap();

                if (mm.containsKey("class")) {
                    mm.remove("class");
                }

                XMapUtil.addMultipleChild(m2, tagName, mm);
            }
        }
    }

    public static void setList(final Map m, final String key, final Collection<? extends XMLMarshallable> col) {
        setList(m, key, col, "object", true);
    }

    public static void setList(final Map m, final String key, final Collection<? extends XMLMarshallable> col, final boolean includeClass) {
        setList(m, key, col, "object", includeClass);
    }

    /**
     * Stores a list as a child of the key "key". Contained objects will be stored as childs of "tagName".
     */
    public static void setList(final Map m, final String key, final Collection<? extends XMLMarshallable> col, final String tagName, final boolean includeClass) {
        Iterator it = col.iterator();
        Map m2 = new HashMap();
        m.put(key, m2);

        while (it.hasNext()) {
            XMLMarshallable xx = (XMLMarshallable) it.next();
            Map mm = xx.toXMap();

            if (!includeClass) {
                mm.remove("class");
            }

            XMapUtil.addMultipleChild(m2, tagName, mm);
        }
    }

    /**
     * Reads an enum value from the map.
     *
     * @param m   the map
     * @param key the key pointing to the enum's value
     * @param cl  the enum class
     *
     * @return the enum
     *
     * @see net.dramerio.util.EnumUtil#getEnumForString(Class,String)
     */
    public static Enum getEnum(final Map m, final String key, final Class cl) {
        String str = getString(m, key);

        if (str == null) {
            return null;
        }

        return EnumUtil.getEnumForString(cl, str);
    }

    /**
     * Stores the string value of the enum.name() in the map at the location key. nothing will be
     * stored if the eum is null.
     *
     * @param m   the map
     * @param key the key
     * @param en  the enum value
     */
    public static void setEnum(final Map m, final String key, final Enum en) {
        if (en != null) {
            setString(m, key, en.name());
        }
    }

    /**
     * Reads an enum list. The members are the string representation of the enum values.
     *
     * @param m   the keys
     * @param key the key to the list
     * @param cl  the enum class
     *
     * @return the list
     */
    public static List getEnumList(final Map m, final String key, final Class cl) {
        List retval = new ArrayList();

        List lst = XMapUtil.getMultipleChild(m, key);

        if (lst != null) {
            Iterator it = lst.iterator();

            while (it.hasNext()) {
                String kk = (String) it.next();
                retval.add(Enum.valueOf(cl, kk));
            }
        }

        return retval;
    }

    /**
     * Stores an enum list.
     */
    public static void setEnumList(final Map m, final String key, final List lst) {
        Iterator it = lst.iterator();

        while (it.hasNext()) {
            Enum kk = (Enum) it.next();
            XMapUtil.addMultipleChild(m, key, kk.name());
        }
    }

    /*-----------------------------------------BigDecimal--------------------------------------------*/

    /**
     * Reads a BidDecimal from the map.
     *
     * @param m   the map
     * @param key the key the big decimal
     *
     * @return the big decimal value
     */
    public static BigDecimal getBigDecimal(final Map m, final String key) throws InvalidFormatException {
        String str = getString(m, key);

        if (str == null) {
            return null;
        }

        return new BigDecimal(str);
    }

    public static BigDecimal getBigDecimal(final Map m, final String key, final BigDecimal def) throws InvalidFormatException {
        BigDecimal ret = getBigDecimal(m, key);

        if (ret == null) {
            ret = def;
        }

        return ret;
    }

    public static void setBigDecimal(final Map m, final String key, final BigDecimal value) {
        if (value != null) {
            setString(m, key, value.toPlainString());
        }
    }

    /*-----------------------------------------Maps--------------------------------------------*/

    /**
     * For a given key retrieves its childs as a Map of XMapMarshallables.
     */
    public static Map getMapOfMarshallables(final Map m, final String key) {
        Map mm = (Map) m.get(key);

        Map retval = new HashMap();

        if (mm != null) {
            Iterator it = mm.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry ee = (Map.Entry) it.next();
                String kchild = (String) ee.getKey();
                Map mchild = (Map) ee.getValue();

                Object obj = getObjectFromMap(mchild, null);

                retval.put(kchild, obj);
            }
        }

        return retval;
    }

    public static Collection<? extends XMLMarshallable> getMapOfMarshallables(final Map m, final String key, final String subKey) {
        return new TransformList(XMapUtil.getMultipleChild(m, key, subKey)) {
            @Override
            public Object transform(final Object object) {
                return XMLMarshallableUtil.getObjectFromMap((Map) object);
            }
        };
    }

    /*-----------------------------------------Arrays--------------------------------------------*/

    public static XMLMarshallable[] getArrayOfMarshallables(final Map m, final String key, final String subKey) {
        List<Map> list = XMapUtil.getMultipleChild(m, key, subKey);
        if (list == null) {
            return new XMLMarshallable[0];
        }

        XMLMarshallable[] ret = new XMLMarshallable[list.size()];

        int i = 0;
        for (Map map : list) {
            ret[i++] = (XMLMarshallable) getObjectFromMap(map);
        }

        return ret;
    }

    /**
     * Stores a map of XMLMarshallables, the keys of the map must be strings :-( .
     * The field 'class' of each map will point to the class name resolved by the
     * object implementing the toXMap() method.
     *
     * @param m         the map
     * @param key       for pointing the list
     * @param mchildren to be stored
     */
    public static void setMapOfMarshallables(final Map m, final String key, final Map mchildren) {
        Map retval = new HashMap();

        Iterator it = mchildren.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry ee = (Map.Entry) it.next();

            Object obj = ee.getKey();
            String kchild;

            if (obj instanceof String) {
                kchild = (String) obj;
            } else {
                kchild = obj.toString();
            }

            XMLMarshallable child = (XMLMarshallable) ee.getValue();
            Map mm = child.toXMap();
            retval.put(kchild, mm);
        }

        if (!retval.isEmpty()) {
            m.put(key, retval);
        }
    }

    /**
     * Stores a collection of XMLMarshallables.
     *
     * @param m        the map
     * @param key      for pointing the list
     * @param subKey   the key for the collection elements, i.e: for having a=[a1,a2,a3]
     * @param mchildren the collection of XMLMarshallables
     */
    public static void setMapOfMarshallables(final Map m, final String key, final String subKey, final Collection<? extends XMLMarshallable> mchildren) {
        setMapOfMarshallables(m, key, subKey, mchildren.iterator());
    }


    /**
     * Stores a collection of XMLMarshallables.
     *
     * @param m        the map
     * @param key      for pointing the list
     * @param subKey   the key for the collection elements, i.e: for having a=[a1,a2,a3]
     * @param it       the iterator needed for calculating the list of elements
     */
    public static void setMapOfMarshallables(final Map m, final String key, final String subKey, final Iterator<? extends XMLMarshallable> it) {
        Map tmp = new HashMap();
        while (it.hasNext()) {
            XMapUtil.addMultipleChild(tmp, subKey, it.next().toXMap());
        }
        m.put(key, tmp);
    }

    /**
     * Stores an array of XMLMarshallable objects.
     *
     * @param m       the map
     * @param key     the key for pointing the array
     * @param subKey  the key for the array elements, the key for being resolved @see XMLMarshallableUtil#getArrayOfMarshallables(Map, String, String)
     * @param array  the array of XMLMarshallable objects.
     */
    public static void setArrayOfMarshallables(final Map m, final String key, final String subKey, final XMLMarshallable[] array) {
        if (array == null) {
            return;
        }
        Map tmp = new HashMap();
        for (int i = 0; i < array.length; i++) {
            XMapUtil.addMultipleChild(tmp, subKey, array[i].toXMap());
        }
        m.put(key, tmp);
    }
    /************************************ Generic objects to XMLMarshallable ***********************************/

    public static XMLMarshallable toXMLMarshallable(final Object o) {
        return toXMLMarshallable(o, -1);
    }

    public static XMLMarshallable toXMLMarshallable(final Object o, final int index) {
        if (o instanceof XMLMarshallable) {
            return (XMLMarshallable) o;
        }

        if (o instanceof Throwable) {

            final Throwable th = (Throwable) o;
            return new XMLMarshallable() {

                @Override
                public Map toXMap() {
                    Map m = new LinkedHashMap();

                    if (index > -1) {
                        m.put("index", "" + index);
                    }

                    m.put("result", "error");
                    m.put("msg", th.getMessage());
                    return m;
                }

                @Override
                public void fromXMap(final Map m) throws InvalidFormatException {
                }

                @Override
                public void addHiddenAttributes(final Collection<String> atts) {
                }

                @Override
                public void addHiddenAttribute(final String att) {
                }
            };
        }

        if (o instanceof Collection) {
            Collection c = (Collection) o;
            Map m = new LinkedHashMap();
            Map tmp = new LinkedHashMap();

            int counter = 0;
            for (Object obj : c) {
                XMapUtil.addMultipleChild(tmp, "entry", toXMLMarshallable(obj, counter++).toXMap());
            }

            m.put("entries", tmp);
            return new DummyXMLMarshallable(m);
        }


        if (o instanceof Map.Entry) {
            final Map.Entry entry = (Map.Entry) o;
            return new XMLMarshallable() {
                @Override
                public Map toXMap() {
                    Map m = new HashMap();
                    m.put("key", entry.getKey());
                    m.put("value", entry.getValue());
                    return m;
                }

                @Override
                public void fromXMap(final Map m) throws InvalidFormatException {
                }

                @Override
                public void addHiddenAttributes(final Collection<String> atts) {
                }

                @Override
                public void addHiddenAttribute(final String att) {
                }
            };
        }

        if (o instanceof Map) {
            final Map m = (Map) o;
            return new XMLMarshallable() {

                @Override
                public Map toXMap() {
                    return new XMapTransformMap(m);
                }

                @Override
                public void fromXMap(final Map m) throws InvalidFormatException {
                }

                @Override
                public void addHiddenAttributes(final Collection<String> atts) {
                }

                @Override
                public void addHiddenAttribute(final String att) {
                }
            };
        }

        if (o != null && o.getClass().isArray()) {
            Object[] oo = ArrayUtil.getArray(o);
            Map m = new LinkedHashMap();
            Map tmp = new LinkedHashMap();

            int counter = 0;
            for (Object obj : oo) {
                XMapUtil.addMultipleChild(tmp, "entry", toXMLMarshallable(obj, counter++).toXMap());
            }

            m.put("entries", tmp);
            return new DummyXMLMarshallable(m);
        }

        if (o instanceof Spec) {
            Spec spec = (Spec) o;
            Map m = SpecifiableUtil.toXMap(spec);
            return toXMLMarshallable(m);
        }

        if (o instanceof InitializableBase) {
            InitializableBase ib = (InitializableBase) o;
            Map m = new InitializableBaseMap(ib.getProperties());
            return toXMLMarshallable(m);
        }

        return new XMLMarshallable() {

            @Override
            public Map toXMap() {
                Map m = new LinkedHashMap();

                if (index > -1) {
                    m.put("index", "" + index);
                }

                if (o == null) {
                    m.put("result", NULL_OBJ);
                } else {
                    m.put("result", o.toString());
                }

                return m;
            }

            @Override
            public void fromXMap(final Map m) throws InvalidFormatException {
            }

            @Override
            public void addHiddenAttributes(final Collection<String> atts) {
            }

            @Override
            public void addHiddenAttribute(final String att) {
            }
        };
    }

    private static class DummyXMLMarshallable implements XMLMarshallable {

        private Map map;

        protected DummyXMLMarshallable(final Map m) {
            map = m;
        }

        @Override
        public Map toXMap() {
            return map;
        }

        @Override
        public void fromXMap(final Map m) throws InvalidFormatException {
            /** no-op */
        }

        @Override
        public void addHiddenAttribute(final String att) {
            /** no-op */
        }

        @Override
        public void addHiddenAttributes(final Collection<String> atts) {
            /** no-op */
        }

    }

    /************************************ XMLMarshallable to Generic objects ***********************************/

    public static Object fromXMap(final Map xmap) {
        if (xmap.containsKey("result")) {
            Object obj = xmap.get("result");
            if (obj instanceof String) {
                return (String) obj;
            } else if (obj instanceof Map) {
                return fromXMap((Map) obj);
            } else {
                return obj;
            }
        } else if (xmap.containsKey("class")) {
            try {
                Map sMap = new HashMap();
                sMap.put("fake", xmap);
                return getObject(sMap, "fake");
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to parse xmap as a XMLMarshallable object", e);
                }
                return null;
            }
        } else {
            return null;
        }
    }

}
