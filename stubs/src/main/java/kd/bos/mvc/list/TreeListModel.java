// Stand-in of the host platform: the tree model of a tree list; without plug-in nodes it builds the host's tree.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class TreeListModel implements ITreeModel {
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final FormView view;
    private final Meta meta;
    /** The list's group field ("tree") and the entity of the tree's nodes (the field's, or "tree" itself). */
    private final String field;
    private final String nodeEntity;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private Map<String, Object> queryParas = new HashMap<>();
    private TreeNode root;
    private Object currentNodeId;

    /** Stand-in only: the tree model of a list form (metadata "list" section with "tree"). */
    public TreeListModel(FormView view, Meta meta) {
        this.view = view;
        this.meta = meta;
        this.field = (String)meta.section("list").get("tree");
        this.nodeEntity = meta.fields().getOrDefault(field, field);
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        currentNodeId = nodeId;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public TreeNode createRootNode() {
        return new TreeNode("", ROOT_ID, meta.name());
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public void setQueryParas(Map<String, Object> queryParas) {
        this.queryParas = queryParas;
    }

    public String getTextFormat() {
        return (String)meta.section("list").get("textFormat");
    }

    @Override
    public GroupProp getGroupProp() {
        if ("parent".equals(field) && meta.id.equals(nodeEntity)) {
            return new ParentBasedataProp(field, (BasedataEntityType)meta.type(), "number", meta.id);
        }
        Object type = Meta.of(nodeEntity).type();
        return new GroupProp(field, type instanceof BasedataEntityType ? (BasedataEntityType)type : null, "number",
            nodeEntity);
    }

    /** Loads the node's children (plug-ins first, else the host's) into the tree under the root. */
    @Override
    public TreeNode refreshNode(Object nodeId) {
        BeforeBuildTreeNodeEvent before = new BeforeBuildTreeNodeEvent(view);
        view.fire(AbstractTreeListPlugin.class, p -> p.beforeBuildTreeNode(before));
        RefreshNodeEvent e = new RefreshNodeEvent(view, nodeId);
        view.fire(AbstractTreeListPlugin.class, p -> p.refreshNode(e));
        List<TreeNode> children = e.getChildNodes() != null ? e.getChildNodes() : children(nodeId.toString());
        TreeNode node = root == null ? null : root.getTreeNode(nodeId.toString(), Integer.MAX_VALUE);
        if (node != null) {
            node.setChildren(children);
        }
        return node;
    }

    /** The host's children: rows of the node entity whose parent is the node, with the tree filter and order. */
    private List<TreeNode> children(String nodeId) {
        List<TreeNode> nodes = new ArrayList<>();
        Map<String, String> fields = Meta.of(nodeEntity).fields();
        List<QFilter> filters = new ArrayList<>(treeFilter);
        if (fields.containsKey("parent")) {
            filters.add(new QFilter("parent", "=", ROOT_ID.equals(nodeId) ? 0L : nodeId));
        } else if (!ROOT_ID.equals(nodeId)) {
            return nodes;
        }
        List<DynamicObject> rows = Store.find(nodeEntity, filters.toArray(new QFilter[0]));
        rows.sort(ListDataProvider.order((String)queryParas.get("order")));
        for (DynamicObject row : rows) {
            nodes.add(new TreeNode(nodeId, row.getPkValue().toString(), String.valueOf(row.get("name"))));
        }
        return nodes;
    }

    /** Stand-in only: the host's list filter of a node, the rows in the node's subtree (null for the root). */
    public QFilter getListFilter(String nodeId) {
        if (nodeId == null || ROOT_ID.equals(nodeId)) {
            return null;
        }
        Set<Object> ids = new LinkedHashSet<>(List.of(nodeId));
        List<Object> level = List.of(nodeId);
        while (!level.isEmpty() && Meta.of(nodeEntity).fields().containsKey("parent")) {
            level = Store.find(nodeEntity, new QFilter("parent", "in", level)).stream().map(DynamicObject::getPkValue)
                .filter(ids::add).collect(Collectors.toList());
        }
        return new QFilter(meta.id.equals(nodeEntity) ? "id" : field, "in", ids);
    }
}
