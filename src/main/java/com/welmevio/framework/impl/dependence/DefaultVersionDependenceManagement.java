/*
 * Builds a tree of version-aware dependence nodes from the "sources"/"source" configuration list.
 * onInit starts from an empty root and calls loadNode on each source. loadNode makes the object
 * through the global class factory and attaches it, or the nodes it expands into, under the
 * current tree node. loadSimpleNode then follows any nested "targets" entries one level deeper.
 * Top-level nodes are also indexed by node id, so one source's subtree can be fetched directly,
 * and both lookups are filled only after onInit.
 */
package com.welmevio.framework.impl.dependence;

import com.welmevio.framework.spec.dependence.RequirementTree;
import com.welmevio.framework.spec.dependence.VersionDependenceManagement;
import com.welmevio.util.DependenceUtil;
import com.welmevio.util.tree.TreeNode;
import com.welmevio.util.tree.TreeNodeImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.util.Application;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.GenericVersion;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.MD5Util;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.xmap.XMapUtil;

public class DefaultVersionDependenceManagement extends InitializableBase implements VersionDependenceManagement {

    /**
     * The root holds no node object; each configured source becomes one of its children.
     */
    private TreeNodeImpl<DependenceNode> root;

    /**
     * Holds only first-level nodes, keyed by node id; a repeated id leaves the later subtree.
     */
    private Map<String,TreeNodeImpl<DependenceNode>> map = new HashMap<String, TreeNodeImpl<DependenceNode>>();

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        root = new TreeNodeImpl<DependenceNode>(null);
        List<Map> l = ch.getList("sources", "source");
        if (l != null) {
            for (Map m : l) {
                loadNode(m, root, 1);
            }
        }
    }

    private void loadNode(Map m, TreeNodeImpl node, int level) {
        Object o = ClassFactoryManager.getGlobal().getInstance(m);
        // An expanding MultiNode adds one sibling per listed class, and each sibling gets the same
        // targets subtree.
        if(o instanceof MultiNode && ((MultiNode)o).expand){
            MultiNode mn = (MultiNode)o;
            Iterator<DependenceNode> it = mn.getNodes();
            while (it.hasNext()){
                loadSimpleNode(it.next(),m,node,level);
            }
        }else if(o instanceof Node){
            loadSimpleNode((DependenceNode)o,m,node,level);
        }
    }

    private void loadSimpleNode(DependenceNode n, Map m, TreeNodeImpl node, int level) {
        TreeNodeImpl<DependenceNode> dNode = new TreeNodeImpl<DependenceNode>(node);
        dNode.setNodeObject(n);
        node.addChild(dNode);
        // Level 1 marks a direct child of the root, so only these nodes can be found by
        // getDependenceTreeForId.
        if(level == 1)
            map.put(n.getNodeId(), dNode);
        // Targets are loaded recursively at level+1, so a target can hold its own "targets", to
        // any depth.
        if(m.containsKey("targets")){
            List<Map> l = XMapUtil.getMultipleChild(m, "targets", "target");
            for(Map target : l){
                loadNode(target,dNode,level+1);
            }
        }
    }

    @Override
    public TreeNode<DependenceNode> getDependenceTree() {
        return root;
    }

    @Override
    public TreeNode<DependenceNode> getDependenceTreeForId(String id) {
        return map.get(id);
    }

    @Override
    public RequirementTree<Application, Application> getDependencies(Application source) {
        return null;
    }

    public static class Node extends InitializableBase implements DependenceNode, DependenceTargetNode{

        protected GenericVersion version;
        protected GenericVersion minVersion;
        protected GenericVersion maxVersion;
        protected String className;
        protected String hash;

        @Override
        public void onInit() {
            super.onInit();
            ConfigurationHelper ch = getConfigurationHelper();
            version = (GenericVersion) ch.getObject("version");
            minVersion = (GenericVersion) ch.getObject("minVersion");
            maxVersion = (GenericVersion) ch.getObject("maxVersion");
            className = ch.getString("className");
            calculateHash();
        }

        /**
         * The node id is an MD5 of the class name joined with the version's unique id, so nodes
         * with the same class and version share an id. A null class name goes in as the text
         * "null".
         */
        protected void calculateHash() {
            hash = MD5Util.getMD5FromString(""+ className+ DependenceUtil.getUniqueId(version));
        }

        @Override
        public String getClassName() {
            return className;
        }

        @Override
        public GenericVersion getVersion() {
            return version;
        }

        @Override
        public GenericVersion getMinVersion() {
            return minVersion;
        }

        @Override
        public GenericVersion getMaxVersion() {
            return maxVersion;
        }

        @Override
        public int compareTo(Object o) {
            // Orders by class name first, then by version, and only when the class names are
            // equal.
            if(o != null && o instanceof DependenceNode){
                DependenceNode other = (DependenceNode) o;
                int i = ObjectHelper.comparesTo(className,other.getClassName());
                if(i != 0) return i;
                return DependenceUtil.compareVersions(version,other.getVersion());
            }
            // A null or a non-DependenceNode argument always compares as smaller than this node.
            return 1;
        }

        @Override
        public String toString() {
            return "{DependenceNode class: " + className + " version[" + getNodeId() + "]: " + version + " minVersion[" + getNodeId() + "]: " + minVersion + " maxVersion[" + getNodeId() + "]: " + maxVersion + "}";
        }

        @Override
        public String getNodeId() {
            return hash;
        }

        /**
         * The copy takes the class name, version and hash. MultiNode then replaces the class name
         * and hash on each copy.
         */
        public DependenceNode copy(){
            Node n = new Node();
            n.className = className;
            n.version = version;
            n.hash = hash;
            return n;
        }
    }



    /**
     * Its "className" holds a comma-separated list of classes that share one version
     * configuration.
     */
    public static class MultiNode extends Node implements DependenceMultiNode {

        protected List<String> classes;
        protected List<DependenceNode> nodes = new ArrayList<DependenceNode>();

        private boolean expand;

        @Override
        public void onInit() {
            super.onInit();
            ConfigurationHelper ch = getConfigurationHelper();
            expand = ch.getBoolean("expand",false);
            // super.onInit has already hashed the whole comma-joined string as a single class
            // name. That id is used only when expand is false.
            classes = StringUtil.toList(ch.getString("className"),",");
            // one node per listed class name, each with its own hash
            for(String className: classes){
                // Each copy gets one listed class and a new hash. For example, "a.X,b.Y" gives two
                // nodes whose ids differ from each other and from the combined string's id.
                DependenceNode n = copy();
                ((Node)n).className = className;
                ((Node)n).calculateHash();
                nodes.add(n);
            }
        }

        @Override
        public Iterator<DependenceNode> getNodes() {
            return nodes.iterator();
        }
    }
}
