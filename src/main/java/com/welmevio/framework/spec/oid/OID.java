/*
 * Models a node in an OID tree where each node keeps its parent, its children and its full integer
 * path from the root, and registers itself in a static map keyed by its dotted string so it can be
 * looked up from anywhere. Building a child links it to its parent and extends the parent's path,
 * and tree walks list every dotted path below a node or find a node by its path.
 */
package com.welmevio.framework.spec.oid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

public class OID {

    public enum Type {
        SCALAR, TABULAR, TABLE, ENTRY, GROUP, OTHER 
    }

    public enum DataType {
        SEQUENCE_OF, DisplayString, Integer, Integer32, UInteger32, OctetString, ObjectIdentifier, BitString, IpAddress, Counter32, Counter64, Gauge32, TimeTicks, Opaque, NsapAddress, Float, DateAndTime
    }

    public enum Accessibility {
        READ_ONLY, WRITEABLE, NOT_ACCESSIBLE
    }

    /**
     * Shared by all trees; a later node with the same dotted string replaces the earlier entry,
     * and nothing here removes entries.
     */
    private static Map<String, OID> cache = new HashMap<>();

    private boolean isRoot = false;

    private int nodeCode;

    private int[] nodes;

    private String name;

    private List<OID> childs = new ArrayList<>();

    private Type type;

    private DataType dataType;

    private Accessibility accessibility;

    private OID parent;

    public OID(OID parent, int nodeCode, String name, Type type, DataType dataType, Accessibility accessibility) {
        this.nodeCode = nodeCode;
        this.name = name;
        this.parent = parent;
        this.type = type;
        this.dataType = dataType;
        this.accessibility = accessibility;
        // A child copies the parent's path and appends its own code, e.g. a parent with path
        // {1,3,6} and nodeCode 1 gives {1,3,6,1}.
        if (parent != null) {
            parent.addChild(this);
            nodes = Arrays.copyOf(parent.getNodes(), parent.getNodes().length + 1);
            nodes[nodes.length - 1] = nodeCode;
        } else { // is root node
            isRoot = true;
            nodes = new int[] { nodeCode };
        }
        // Registered last because the key is derived from nodes, which must be built first.
        cache.put(toOIDString(),this);
    }

    protected void addChild(OID child) {
        childs.add(child);
    }

    public int getNodeCode() {
        return nodeCode;
    }

    /**
     * Returns the internal array rather than a copy, so writing to it changes this node's path.
     */
    public int[] getNodes() {
        return nodes;
    }

    public boolean isRootNode() {
        return isRoot;
    }

    public String getName() {
        return name;
    }

    public OID getParent() {
        return parent;
    }

    public List<OID> getChilds() {
        return childs;
    }

    public String toOIDString() {
        return StringUtil.fromArray(nodes, ".");
    }

    public List<String> listOIDs() {
        List<String> l = new ArrayList<>();
        buildList(this, l, childs);
        return l;
    }

    private void buildList(OID oid, List<String> l, List<OID> childs) {
        l.add(oid.toOIDString());
        if (childs != null && childs.size() > 0) {
            for (OID child : childs) {
                buildList(child, l, child.getChilds());
            }
        }
    }

    @Override
    public String toString() {
        return "OID[" + StringUtil.fromArray(nodes, ".") + "][" + name + "]";
    }

    public Type getType() {
        return type;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Accessibility getAccessibility() {
        return accessibility;
    }

    public static OID findOID(String oid) {
        return cache.get(oid);
    }

    /**
     * Depth-first search below this node comparing whole paths element by element; returns null
     * when no node in the subtree matches.
     */
    protected OID findOID(int[] oidNodes) {
        if (Arrays.equals(oidNodes, nodes)) {
            return this;
        } else {
            if (childs != null) {
                for (OID c : childs) {
                    OID target = c.findOID(oidNodes);
                    if (target != null) {
                        return target;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns a dotted string into node codes, e.g. 1.3.6 gives {1,3,6}; an empty or non-numeric
     * segment makes parseInt throw NumberFormatException.
     */
    private int[] parse(String oid) {
        String[] ss = oid.split("\\.");
        // a leading dot yields an empty first element that is skipped
        int startIndex = 0;
        if (ObjectHelper.isVoid(ss[0])) {
            startIndex = 1;
        }
        int[] ii = new int[ss.length - startIndex];
        for (int i = startIndex; i < ss.length; i++) {
            ii[i - startIndex] = Integer.parseInt(ss[i]);
        }
        return ii;
    }
}
