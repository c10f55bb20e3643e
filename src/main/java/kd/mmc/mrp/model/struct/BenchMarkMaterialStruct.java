/*
 * A benchmark (kit) replacement tree: the requirement a replacement material starts from, the
 * requirements of the other materials of its combination group (sub requirement nodes, by replace
 * key), and below each node, per supplying organization, the child requirements its BOM explodes
 * into (ChildNode: the children without replacement, and the replacement children per plan and
 * priority). Nodes carry their level, their ratio to the tree top and to their parent, and the
 * flags the benchmark balance sets. The struct is stored on the requirement row, so it is
 * Serializable; the parent links are left out of JSON.
 */
package kd.mmc.mrp.model.struct;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Holds one benchmark replacement tree, identified by key and replaceId, with a single top
 * requirement node, the other group members' nodes by replace key, and a ChildNode for each
 * supplying organization under every node. The tree is built top down: a Node gets its parent only
 * when a ChildNode of that parent adds it. Ratios, level, priorities and flags are plain fields
 * that callers set and read while balancing. Child maps and lists are handed out live except where
 * a copy is noted, so callers change the tree through them.
 */
public class BenchMarkMaterialStruct implements Serializable {

    private static final long serialVersionUID = -4436178327390437210L;

    private final String key;

    private final Long replaceId;

    private final boolean benchReplace;

    private String replaceKey;

    private Node requireNode;

    /**
     * Kept in insertion order. Putting a node under a replace key that is already present replaces
     * the earlier node.
     */
    private final Map<String, Node> subRequireNodes = new LinkedHashMap<>(2);

    public BenchMarkMaterialStruct(String key, Long replaceId, String material) {
        // Defaults benchReplace to true.
        this(key, replaceId, material, true);
    }

    /**
     * @param material 树顶需求的物料（树由需求行给出，不单独保存）
     */
    public BenchMarkMaterialStruct(String key, Long replaceId, String material, boolean benchReplace) {
        this.key = key;
        this.replaceId = replaceId;
        this.benchReplace = benchReplace;
    }

    public String getKey() {
        return key;
    }

    public Long getReplaceId() {
        return replaceId;
    }

    public boolean isBenchReplace() {
        return benchReplace;
    }

    public String getReplaceKey() {
        return replaceKey;
    }

    public void setReplaceKey(String replaceKey) {
        this.replaceKey = replaceKey;
    }

    public Node getRequireNode() {
        return requireNode;
    }

    public void setRequireNode(Node requireNode) {
        this.requireNode = requireNode;
    }

    public void putSubRequireNode(String replaceKey, Node node) {
        subRequireNodes.put(replaceKey, node);
    }

    public Node getSubRequireNode(String replaceKey) {
        return subRequireNodes.get(replaceKey);
    }

    /**
     * Returns a new list in insertion order, so adding or removing entries in it leaves the struct
     * unchanged. The Node objects themselves are shared.
     */
    public List<Node> getAllSubRequireNode() {
        return new ArrayList<>(subRequireNodes.values());
    }

    /**
     * 需求节点
     */
    public static class Node implements Serializable {

        private static final long serialVersionUID = 3387905720612904541L;

        private RequireRowData requireData;

        private Integer requireIdx;

        /**
         * Only ChildNode.addChild assigns this, and it sets it to the Node owning that ChildNode.
         * The field is not transient, so Java serialization still writes it even though JSON skips
         * it.
         */
        private Node parent;

        /**
         * Starts at 0. The setter takes a primitive int, so the level can never be set back to
         * null.
         */
        private Integer level = 0;

        /**
         * Both ratios start at Fraction.ONE, so a node whose ratios are never set converts
         * quantities unchanged.
         */
        private Fraction ratio = Fraction.ONE;

        private Fraction parentRatio = Fraction.ONE;

        private Integer priority;

        private Integer childPriority;

        private String childReplaceKey;

        private BigDecimal planOrderByQty;

        private boolean benchMarkLink;

        private boolean childBenchMarkLink;

        private boolean byQtyNode;

        private boolean calculated;

        private boolean replaceNode;

        /**
         * Holds one ChildNode per supplying organization id, in the order the organizations were
         * added. Adding a second ChildNode for the same org replaces the first.
         */
        private final Map<Long, ChildNode> org2Children = new LinkedHashMap<>(2);

        public Node(RequireRowData requireData) {
            this.requireData = requireData;
            // A null row gives index -1. setRequireData does not refresh this index later, so the
            // caller keeps the two setters in step.
            this.requireIdx = requireData == null ? -1 : requireData.getRowIdx();
        }

        public RequireRowData getRequireData() {
            return requireData;
        }

        public void setRequireData(RequireRowData requireData) {
            this.requireData = requireData;
        }

        public Integer getRequireIdx() {
            return requireIdx;
        }

        public void setRequireIdx(Integer requireIdx) {
            this.requireIdx = requireIdx;
        }

        @JSONField(serialize = false)
        public Node getParent() {
            return parent;
        }

        public Integer getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        /** 相对顶层需求的用量比 */
        public Fraction getRatio() {
            return ratio;
        }

        public void setRatio(Fraction ratio) {
            this.ratio = ratio;
        }

        /** 相对父节点的用量比 */
        public Fraction getParentRatio() {
            return parentRatio;
        }

        public void setParentRatio(Fraction parentRatio) {
            this.parentRatio = parentRatio;
        }

        public Integer getPriority() {
            return priority;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }

        public Integer getChildPriority() {
            return childPriority;
        }

        public void setChildPriority(Integer childPriority) {
            this.childPriority = childPriority;
        }

        public String getChildReplaceKey() {
            return childReplaceKey;
        }

        public void setChildReplaceKey(String childReplaceKey) {
            this.childReplaceKey = childReplaceKey;
        }

        public BigDecimal getPlanOrderByQty() {
            return planOrderByQty;
        }

        public void setPlanOrderByQty(BigDecimal planOrderByQty) {
            this.planOrderByQty = planOrderByQty;
        }

        public boolean isBenchMarkLink() {
            return benchMarkLink;
        }

        public void setBenchMarkLink(boolean benchMarkLink) {
            this.benchMarkLink = benchMarkLink;
        }

        public boolean isChildBenchMarkLink() {
            return childBenchMarkLink;
        }

        public void setChildBenchMarkLink(boolean childBenchMarkLink) {
            this.childBenchMarkLink = childBenchMarkLink;
        }

        public boolean isByQtyNode() {
            return byQtyNode;
        }

        public void setByQtyNode(boolean byQtyNode) {
            this.byQtyNode = byQtyNode;
        }

        public boolean isCalculated() {
            return calculated;
        }

        public void setCalculated(boolean calculated) {
            this.calculated = calculated;
        }

        public boolean isReplaceNode() {
            return replaceNode;
        }

        public void setReplaceNode(boolean replaceNode) {
            this.replaceNode = replaceNode;
        }

        public void addChildByOrg(Long org, ChildNode childNode) {
            org2Children.put(org, childNode);
        }

        public ChildNode getChildNodeByOrg(Long org) {
            return org2Children.get(org);
        }

        /**
         * Returns the live map, so changes made through it alter this node.
         */
        public Map<Long, ChildNode> getOrg2Children() {
            return org2Children;
        }

        public Collection<ChildNode> getAllChildNodes() {
            return org2Children.values();
        }

        /**
         * The child nodes of every supplying organization.
         */
        public List<Node> getAllChildren() {
            // Concatenates each organization's children in org insertion order and, within one
            // org, in the order they were added, covering plain and replacement children alike.
            // For example, org 1 with [a, b] and org 2 with [c] gives [a, b, c]. A new list is
            // built on each call.
            List<Node> all = new ArrayList<>(4);
            for (ChildNode childNode : org2Children.values()) {
                all.addAll(childNode.getChildren());
            }
            return all;
        }
    }

    /**
     * 节点在一个供应组织下的子需求
     */
    public static class ChildNode implements Serializable {

        private static final long serialVersionUID = -1236521498093720911L;

        /**
         * The Node whose children these are. Every child added here gets it as its parent.
         */
        private final Node parent;

        /**
         * Stays -1 until a BOM row index is set.
         */
        private int bomIdx = -1;

        /**
         * Every child, plain or replacement, in the order added. noReplaceChild and replaceChild
         * each hold a subset of these same objects.
         */
        private final List<Node> children = new ArrayList<>(4);

        private final List<Node> noReplaceChild = new ArrayList<>(4);

        /**
         * Maps plan id to priority to children. The inner TreeMap sorts priorities ascending and
         * files a null priority as 0, so priorities 2, null and 1 are iterated as 0, 1, 2.
         */
        private final Map<Long, Map<Integer, List<Node>>> replaceChild = new LinkedHashMap<>(2);

        public ChildNode(Node parent) {
            this.parent = parent;
        }

        /**
         * Adds a child without a replacement plan. Nothing stops the same node being added twice,
         * which lists it twice in both lists.
         */
        public void addChild(Node child) {
            child.parent = parent;
            children.add(child);
            noReplaceChild.add(child);
        }

        /**
         * Adds a child of a replacement plan, grouped by the plan and, in priority order, by
         * priority.
         */
        public void addChild(Node child, Long replaceId, Integer priority) {
            child.parent = parent;
            children.add(child);
            replaceChild.computeIfAbsent(replaceId, k -> new TreeMap<>())
                    .computeIfAbsent(priority == null ? 0 : priority, k -> new ArrayList<>(2)).add(child);
        }

        public int getBomIdx() {
            return bomIdx;
        }

        public void setBomIdx(int bomIdx) {
            this.bomIdx = bomIdx;
        }

        public List<Node> getChildren() {
            return children;
        }

        public List<Node> getNoReplaceChild() {
            return noReplaceChild;
        }

        public List<Map<Integer, List<Node>>> getReplaceChild() {
            // A new list of the per-plan maps in plan insertion order. The maps inside it are the
            // live ones.
            return new ArrayList<>(replaceChild.values());
        }

        public Map<Integer, List<Node>> getReplaceChildById(Long replaceId) {
            // Null when no child was added under that plan id.
            return replaceChild.get(replaceId);
        }
    }
}
