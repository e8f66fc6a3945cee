// Stand-in of the host platform: a tree control holding the nodes a person sees, its focus and checks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private String focus;
    private final List<TreeNodeQueryListener> queryListeners = new CopyOnWriteArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new CopyOnWriteArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new CopyOnWriteArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** Shows the node and the children it carries. */
    public synchronized void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::addNode);
        }
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void updateNode(TreeNode node) {
        addNode(node);
    }

    public void updateNodes(List<TreeNode> list) {
        addNodes(list);
    }

    /** Removes the node with everything under it. */
    public synchronized void deleteNode(String id) {
        nodes.values().stream().filter(n -> id.equals(n.getParentid())).map(TreeNode::getId)
            .collect(Collectors.toList()).forEach(this::deleteNode);
        nodes.remove(id);
        checked.remove(id);
        if (id.equals(focus)) {
            focus = null;
        }
    }

    public void deleteNodes(List<String> ids) {
        ids.forEach(this::deleteNode);
    }

    public synchronized void deleteAllNodes() {
        nodes.clear();
        checked.clear();
        expanded.clear();
        focus = null;
    }

    public synchronized void focusNode(TreeNode node) {
        focus = node.getId();
    }

    public synchronized void expand(String id) {
        expanded.add(id);
    }

    /**
     * This stub ignores the flag, unlike the platform, where it turns multiple selection of tree
     * nodes on or off. Here checkNode and checkNodes add to the checked set either way.
     */
    public void setMulti(boolean multi) {
    }

    public synchronized void checkNodes(List<TreeNode> list) {
        list.forEach(n -> checked.add(n.getId()));
    }

    public synchronized void uncheckNodes(List<String> ids) {
        checked.removeAll(ids);
    }

    public synchronized TreeState getTreeState() {
        List<Map<String, Object>> selected = checked.stream().map(this::nodeMap).collect(Collectors.toList());
        return new TreeState(focus == null ? null : nodeMap(focus), selected);
    }

    private Map<String, Object> nodeMap(String id) {
        TreeNode node = nodes.get(id);
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("parentid", node == null ? null : node.getParentid());
        map.put("text", node == null ? null : node.getText());
        return map;
    }

    /** A click on a node: it takes the focus and the click listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        synchronized (this) {
            focus = nodeId;
        }
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        clickListeners.forEach(l -> l.treeNodeClick(e));
    }

    /** Expanding a node: its children are asked for. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        expand(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        queryListeners.forEach(l -> l.queryTreeNodeChildren(e));
    }

    /** Stand-in only: a person ticks or clears the node's check box. */
    public void checkNode(String nodeId, boolean check) {
        synchronized (this) {
            if (check) {
                checked.add(nodeId);
            } else {
                checked.remove(nodeId);
            }
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, nodeId, check);
        checkListeners.forEach(l -> l.treeNodeCheck(e));
    }

    /** Stand-in only: the nodes shown, in the order they were added. */
    public synchronized List<TreeNode> getNodes() {
        return new ArrayList<>(nodes.values());
    }

    /** Stand-in only: the shown node of that id, or null. */
    public synchronized TreeNode getNode(String id) {
        return nodes.get(id);
    }

    /** Stand-in only: whether the node was expanded. */
    public synchronized boolean isExpanded(String id) {
        return expanded.contains(id);
    }
}
