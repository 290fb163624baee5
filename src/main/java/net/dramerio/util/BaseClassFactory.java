/*
 * Builds objects from named alias entries. A subclass fills the alias map in generateData, which
 * init runs once; each alias maps to a property map that can name a parent through "extends" and a
 * target through "class". A request follows those chains to a Java class name and a property map,
 * creates the class by reflection, and hands ClassFactoryInitialization objects their properties.
 * The result is recorded per class and, when "instance.unique-id" is set, per id, so later
 * requests with that id get the same object. NotifyReload objects are collected in a list and
 * refreshed by notifyReload; creation, init, reload and notification are synchronized on the
 * factory.
 */
package net.dramerio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseClassFactory implements ClassFactory {

    /**
     * Turns on the warning printed in getInstance(Map). It is set when the system property
     * systemlog equals X.
     */
    private static boolean log = System.getProperty("systemlog", "").equals("X");
    /**
     * When the system property BaseClassFactory.Debug is "true", init and the getInstance methods
     * print their duration if it exceeds 35 ms.
     */
    private static boolean Debug = System.getProperty("BaseClassFactory.Debug", "").equals("true");

    /**
     * Key for instances without an instance.unique-id in their class's map. Each new such instance
     * replaces the previous one under this key.
     */
    private static String INSTANCE_UNIQUEID_NOT_DEFINED = "_^_-*INSTANCE_UNIQUEID_NOT_DEFINED*-_^_";

    /**
     * Selectors for what getInstanceX returns: the created or reused object, the resolved Java
     * class name, or the merged property map.
     */
    private static final int RETURN_INSTANCE = 0;

    private static final int RETURN_NAME = 1;

    private static final int RETURN_MAP = 2;

    protected abstract void generateData(Map aliasesMap, Map virtualNames);

    protected abstract List<String> getAliasesFiles();

    /**
     * Alias name to property map, in the order generateData inserted them; null until the first
     * init.
     */
    protected Map aliases = null;

    /**
     * Class names that failed to load or instantiate. getInstanceCreate returns null for these
     * without retrying until reload replaces the map.
     */
    private Map notknown = new HashMap();

    /**
     * Runtime class name, then unique id or the undefined-id key, to the created instance.
     */
    protected Map<String, Map<String, RunningInstance>> instancesMap = new HashMap();

    /**
     * Holds only instances created with an instance.unique-id, keyed by that id across all
     * classes. A later instance with the same id replaces the earlier one here.
     */
    protected Map<String, RunningInstance> instancesByIdMap = new HashMap();

    /**
     * NotifyReload objects handed out by getInstance(String) and getInstance(Map); notifyReload
     * skips null entries it yields.
     */
    private WeakIdentityList wil = new WeakIdentityList();

    protected synchronized void reload() {
        // Clearing inited lets init regenerate the aliases. The unknown-class map and the
        // NotifyReload list are reset too, while recorded running instances are kept.
        inited = false;
        notknown = new HashMap();
        // TODO: reinstantiate instancesMap??
        wil = new WeakIdentityList();
        init();
    }

    protected synchronized void init() {
        if (inited) {
            return;
        }

        long now = 0;
        if (Debug) {
            now = System.currentTimeMillis();
        }

        // Any failure in generateData is printed and swallowed, and inited is still set. A broken
        // configuration therefore leaves a partly filled alias map that is not regenerated until
        // reload.
        try {
            aliases = new LinkedHashMap();
            Map virtualnames = new LinkedHashMap();
            generateData(aliases, virtualnames);
        } catch (Throwable exx) {
            exx.printStackTrace();
            System.out.println("Exception configuring ClassFactory");
            exx.printStackTrace();
        }
        inited = true;

        if (Debug) {
            long t = System.currentTimeMillis() - now;
            if (t > 35) {
                System.out.println("BaseClassFactory. Inited in " + t + " ms");
            }
        }
    }

    private Map getAliases() {
        return aliases;
    }

    /**
     * Adds an alias entry. When the new entry has no class and the key already exists, the old
     * entry is moved under a fresh virtual name and the new entry's class points to it, so the new
     * one inherits it through the class chain. For example, "db" holding {url=x} followed by
     * {user=y} for "db" gives "db_" plus 16 random characters mapped to {url=x}, and "db" mapped
     * to {user=y, class=that name}.
     */
    protected void joinVirtualMap(Map target, String key, Map data, Map virtualnames) {
        Object obj = data.get("class");
        if (obj != null) {
            // A non-String class value, such as a collection produced by repeated class tags, is
            // rejected.
            if (!(obj instanceof String)) {
                throw new RuntimeException("Multiple class tags found? In map: " + data);
            }
        }
        String cl = (String) obj;
        if (cl == null) {
            Map mm = (Map) target.get(key);
            if (mm != null) {
                String vn = createVirtualName(key);
                target.put(vn, mm);
                data.put("class", vn);
            }
        }
        target.put(key, data);
    }

    private String createVirtualName(String cn) {
        return cn + "_" + StringUtil.generateRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYabcdefghijklmnopqrstuvwxyzZ0123456789", 16);
    }

    /**
     * Resolves a name with no extra properties, then creates or reuses the object. A NotifyReload
     * result is registered for notifyReload, even when an existing instance is returned.
     */
    public synchronized Object getInstance(String classname) {
        long now = 0;
        if (Debug) {
            now = System.currentTimeMillis();
        }

        Object obj = getInstanceReal(classname, false);
        if (obj instanceof NotifyReload) {
            synchronized (wil) {
                wil.add(obj);
            }
        }

        if (Debug) {
            long t = System.currentTimeMillis() - now;
            if (t > 35) {
                System.out.println("BaseClassFactory. Created " + classname + " object in " + t + " ms");
            }
        }

        return obj;
    }

    /**
     * Like getInstance(String) with caller properties merged in, but the result is not registered
     * for notifyReload.
     */
    public synchronized Object getInstance(String classname, Map properties) {
        long now = 0;
        if (Debug) {
            now = System.currentTimeMillis();
        }

        if (!inited) {
            init();
        }

        Object obj = getInstanceX(classname, properties, BaseClassFactory.RETURN_INSTANCE);

        if (Debug) {
            long t = System.currentTimeMillis() - now;
            if (t > 35) {
                System.out.println("BaseClassFactory. Created " + classname + " object in " + t + " ms");
            }
        }

        return obj;
    }

    public synchronized Object getInstance(Map properties) {
        long now = 0;
        if (Debug) {
            now = System.currentTimeMillis();
        }

        // The name to resolve is read from the map's own class entry, and the whole map becomes
        // the caller properties.
        String classname = (String) properties.get("class");
        Object obj = getInstanceX(classname, properties, BaseClassFactory.RETURN_INSTANCE);

        if (obj instanceof NotifyReload) {
            // This warns because notifyReload rebuilds properties from the alias entries alone, so
            // values passed only in this map are not part of the rebuilt set.
            if (properties.size() > 1) {
                if (log)
                    System.out.println("WARN NotifyReload with additional parameters " + properties);
            }
            synchronized (wil) {
                wil.add(obj);
            }
        }

        if (Debug) {
            long t = System.currentTimeMillis() - now;
            if (t > 35) {
                System.out.println("BaseClassFactory. Created " + classname + " object in " + t + " ms");
            }
        }

        return obj;
    }

    public synchronized Map getInstanceMap(String classname) {
        // Returns the merged creation properties for a name without creating or looking up any
        // instance.
        return (Map) getInstanceX(classname, null, BaseClassFactory.RETURN_MAP);
    }

    public Collection<Object> getRunningInstances(String classname) {
        // Keyed by runtime class name, so callers pass a Java class name rather than an alias. An
        // unknown class yields an empty set; otherwise the result maps each record to its object.
        Map<String, RunningInstance> tmp = instancesMap.get(classname);
        if (tmp == null) {
            return Collections.EMPTY_SET;
        }
        return new TransformCollection(tmp.values()) {
            public Object transform(Object object) {
                return ((RunningInstance) object).obj;
            };
        };
    }

    public Collection<String> getRunningInstanceIds() {
        // Returns the id map's own key set, which covers only instances created with an
        // instance.unique-id.
        return instancesByIdMap.keySet();
    }

    public Object getRunningInstanceById(String uniqueId) {
        RunningInstance ri = instancesByIdMap.get(uniqueId);
        return ri != null ? ri.obj : null;
    }

    /**
     * Resolves the class name the same way getInstanceX does and reports whether Class.forName
     * finds it, without creating anything.
     */
    public boolean isValidClass(String entry) {
        if (!inited) {
            init();
        }

        Map hm = new HashMap();
        Map hmr = new HashMap();

        getBaseProperties(hm, entry);
        getProperties(hm, entry);
        getBaseProperties(hmr, entry);
        getPropertiesRev(hmr, entry);

        String classnamex = (String) hm.get("class");
        if (classnamex == null) {
            classnamex = entry;
        }

        try {
            Class.forName(classnamex);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }

    }

    public String getJavaClassnameAlias(String javaclassname) {
        // Maps a Java class name back to the first alias that resolved to it, or null when none
        // has.
        return classAliases.get(javaclassname);
    }

    private Object getInstanceReal(String classname, boolean replace) {
        return getInstanceX(classname, null, BaseClassFactory.RETURN_INSTANCE);
    }

    protected boolean inited = false;

    /**
     * Java class name to the first alias name that resolved to it; getInstanceX fills it.
     */
    private Map<String, String> classAliases = new HashMap();


    private Object getInstanceX(String classname, Map initialmap, int returnType) {
        if (!inited) {
            init();
        }

        // hm and hmr join the same sources in opposite orders. hm takes the caller map first and
        // follows the class chain outward from the named entry. hmr takes the class chain from its
        // far end back to the named entry and the caller map last. hm only supplies the class
        // name; hmr is what the new object receives and where the unique id is read.
        Map hm = new HashMap();
        Map hmr = new HashMap();

        if (initialmap != null) {
            MapUtil.joinHash(hm, initialmap);
        }
        getBaseProperties(hm, classname);
        getProperties(hm, classname);
        getBaseProperties(hmr, classname);
        getPropertiesRev(hmr, classname);
        if (initialmap != null) {
            MapUtil.joinHash(hmr, initialmap);
        }

        // Without a class property, the name itself is taken as the Java class name. For "mailer"
        // aliased to {class=a.b.Mailer} the result is a.b.Mailer, while an unaliased a.b.Mailer
        // passes through unchanged.
        String classnamex = (String) hm.get("class");
        if (classnamex == null) {
            classnamex = classname;
        }

        if (returnType == BaseClassFactory.RETURN_INSTANCE) {
            String singletonId = (String) hmr.get("instance.unique-id");
            // An instance with the same unique id and class is returned instead of a new one. If
            // caller properties came along and the object both takes properties and reloads, they
            // are added and a reload is triggered.
            if (!ObjectHelper.isVoid(singletonId)) {
                Map<String, RunningInstance> map = instancesMap.get(classnamex);
                if (map != null) {
                    RunningInstance ri = map.get(singletonId);
                    if (ri != null) {
                        // Existing instance
                        if (initialmap != null && ri.obj instanceof InitializableBase && ri.obj instanceof NotifyReload) {
                            ((InitializableBase) ri.obj).addProperties(initialmap);
                            ((NotifyReload) ri.obj).onNotifyReload();
                        }
                        return ri.obj;
                    }
                }
            }

            if (!classnamex.equals(classname)) {
                // Only the first alias seen for a class is remembered.
                if (!classAliases.containsKey(classnamex)) {
                    classAliases.put(classnamex, classname);
                }
            }

            // Null here means the class is in notknown or has just failed to load or instantiate,
            // and nothing is recorded then.
            Object o = getInstanceCreate(classnamex, hmr);

            if (o != null) {
                // For every single Instance:
                Map<String, RunningInstance> map = instancesMap.get(o.getClass().getName());
                if (map == null) {
                    map = new HashMap();
                    instancesMap.put(o.getClass().getName(), map);
                }

                // Without a unique id, the instance goes under the shared placeholder key,
                // replacing any earlier id-less instance of the same class, and is not entered in
                // instancesByIdMap.
                String id = INSTANCE_UNIQUEID_NOT_DEFINED;
                String s = (String) hmr.get("instance.unique-id");
                RunningInstance ri = null;
                if (s != null) {
                    id = s;
                    ri = new RunningInstance(id, o);
                    instancesByIdMap.put(id, ri);
                } else {
                    ri = new RunningInstance(id, o);
                }
                map.put(id, ri);
            }

            return o;
        } else if (returnType == BaseClassFactory.RETURN_NAME) {
            return classnamex;
        } else // BaseClassFactory.RETURN_MAP
        {
            return hmr;
        }
    }

    private Map getCreationMapForNameToReload(String classname) {
        // Builds the same property map that getInstanceX builds as hmr, without caller properties;
        // notifyReload uses it to refresh reloaded objects.
        Map hmr = new HashMap();

        getBaseProperties(hmr, classname);
        getPropertiesRev(hmr, classname);

        return hmr;
    }

    private void getBaseProperties(Map props, String classname) {
        // Joins the maps of every ancestor along the extends chain, root first, but not the named
        // entry itself. For C extends B and B extends A, A's map is joined first, then B's; C's
        // own map is added later by getProperties or getPropertiesRev.
        Map obj = (Map) getAliases().get(classname);
        if (obj != null) {
            String parent = (String) obj.get("extends");
            if (parent != null) {
                getBaseProperties(props, parent);
            }

            Map obj2 = (Map) getAliases().get(parent);
            if (obj2 != null) {
                MapUtil.joinHash(props, obj2);
            }
        }
    }

    private void getProperties(Map props, String classname) {
        // Joins the named entry, then follows its class value and joins that entry, and so on
        // until a name has no alias entry or no class.
        Map obj = (Map) getAliases().get(classname);
        if (obj != null) {
            MapUtil.joinHash(props, obj);
            String parent = (String) obj.get("class");
            if (parent != null) {
                getProperties(props, parent);
            }
        }
    }

    private void getPropertiesRev(Map props, String classname) {

        // Mirror of getProperties. It recurses to the end of the class chain first and joins on
        // the way back, so the named entry is joined last.
        Map obj = (Map) getAliases().get(classname);
        if (obj != null) {
            String parent = (String) obj.get("class");
            if (parent != null) {
                getPropertiesRev(props, parent);
            }
            MapUtil.joinHash(props, obj);
        }
    }

    private Object getInstanceCreate(String classname, Map props) {
        // Names already in notknown short-circuit to null.
        Object objx = notknown.get(classname);
        if (objx == null) {
            try {
                Class c = Class.forName(classname);
                // Needs an accessible no-argument constructor; otherwise one of the handlers below
                // marks the class unknown.
                Object obj = c.newInstance();

                // Properties are set before onInit so that initialisation can read them.
                if (obj instanceof ClassFactoryInitialization) {
                    ClassFactoryInitialization cfi = (ClassFactoryInitialization) obj;
                    cfi.setProperties(props);
                    cfi.onInit();
                }

                return obj;
            } catch (ClassNotFoundException cnfex) {
                cnfex.printStackTrace();
                System.out.println("getInstance. ClassNotFound: " + classname);
                notknown.put(classname, "");
                return null;
            } catch (InstantiationException iex) {
                System.out.println("getInstance. InstantiationException: " + classname);
                iex.printStackTrace();
                notknown.put(classname, "");
                return null;
            } catch (IllegalAccessException iaex) {
                System.out.println("getInstance. IllegalAccessException: " + classname);
                iaex.printStackTrace();
                notknown.put(classname, "");
                return null;
            } catch (ExceptionInInitializerError initError) {
                // An error in the class's static initialisation is not recorded in notknown and is
                // rethrown to the caller.
                System.out.println("getInstance. ExceptionInInitializerError: " + classname);
                initError.printStackTrace();
                throw initError;
            }
        } else {
            return null;
        }
    }

    public synchronized void notifyReload() {
        // Live entries are copied out under the list's lock, and notification runs outside it so
        // onNotifyReload callbacks do not hold that lock.
        List<NotifyReload> tonotify = new ArrayList();

        synchronized (wil) {
            Iterator it = wil.iterator();
            while (it.hasNext()) {
                NotifyReload nr = (NotifyReload) it.next();
                if (nr != null) {
                    tonotify.add(nr);
                }
            }
        }

        for (NotifyReload nr : tonotify) {
            if (nr instanceof InitializableBase) // validate we can recreate object!
            {
                InitializableBase ib = (InitializableBase) nr;
                // The object's __name__ configuration value names the alias it is rebuilt from. If
                // that alias is gone, an error is printed and the object keeps its properties, but
                // it is still notified.
                String name = (String) ib.getConfigurationValue("__name__");
                Map properties = getAliases().containsKey(name) ? getCreationMapForNameToReload(name) : null;
                if (properties != null) {
                    ib.setProperties(properties);
                } else {
                    System.out.println("ERROR:Object not in aliases any more [" + name + "]");

                }
            }
            nr.onNotifyReload();
        }
    }

    /**
     * Pairs a created object with its unique id or the placeholder key.
     */
    protected static class RunningInstance {

        String id;

        Object obj;

        public RunningInstance(String id, Object obj) {
            this.id = id;
            this.obj = obj;
        }
    }
}
