// Stand-in of the host platform: an opened list form (with its tree for tree lists); its public methods
// beyond IListView are what a person does on the list and what a person sees.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView, ITreeListView {
    private final Map<String, String> listFields;
    private final TreeView tree;
    private final TreeListModel treeModel;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    @SuppressWarnings("unchecked")
    ListView(ListShowParameter param, FormView parent) {
        super(param, parent, Meta.of(param.getBillFormId()), "list");
        listFields = (Map<String, String>)section.getOrDefault("fields", Map.of());
        fieldTypes.putAll(listFields);
        tree = section.get("tree") == null ? null : new TreeView("treeview");
        treeModel = tree == null ? null : new TreeListModel(this, meta);
        if (tree != null) {
            controls.put(tree.getKey(), tree);
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent e) {
                    nodeClicked(e);
                }
            });
            tree.addTreeNodeQueryListener(new TreeNodeQueryListener() {
                @Override
                public void queryTreeNodeChildren(TreeNodeEvent e) {
                    nodeExpanded(e);
                }
            });
        }
    }

    /** Opens the list: plug-ins, tree, filter panel, bind, then the rows. */
    @Override
    void open() {
        start(new DynamicObject(new MainEntityType(meta.id, listFields, Map.of())));
        if (tree != null) {
            TreeNode root = treeModel.createRootNode();
            treeModel.setRoot(root);
            treeModel.setCurrentNodeId(root.getId());
            EventObject e = new EventObject(this);
            fire(AbstractTreeListPlugin.class, p -> p.initializeTree(e));
            buildTree();
        }
        for (Object field : (List<?>)section.getOrDefault("filters", List.of())) {
            CommonFilterColumn column = new CommonFilterColumn();
            column.setFieldName((String)field);
            filterColumns.add(column);
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
        fire(AbstractListPlugin.class, p -> p.filterContainerInit(init));
        EventObject e = new EventObject(getModel());
        fire(AbstractFormPlugin.class, p -> p.afterBindData(e));
        refresh();
    }

    @Override
    public ITreeListView getTreeListView() {
        return tree == null ? null : this;
    }

    @Override
    public TreeView getTreeView() {
        return tree;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** Rebuilds the tree, the root focused, and reloads the rows for it. */
    @Override
    public void refreshTreeView() {
        buildTree();
        refresh();
    }

    /** Builds the tree: the root with its children, focused. */
    private void buildTree() {
        TreeNode root = treeModel.getRoot();
        treeModel.refreshNode(root.getId());
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.focusNode(root);
        treeModel.setCurrentNodeId(root.getId());
    }

    private void nodeClicked(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        fire(AbstractTreeListPlugin.class, p -> p.treeNodeClick(e));
        refresh();
    }

    private void nodeExpanded(TreeNodeEvent e) {
        fire(AbstractTreeListPlugin.class, p -> p.expendTreeNode(e));
        TreeNode node = e.getExpandedNode() != null ? e.getExpandedNode() : treeModel.refreshNode(e.getNodeId());
        if (node != null && node.getChildren() != null) {
            tree.addNodes(node.getChildren());
        }
    }

    /** Reloads the rows: tree filter, setFilter, the data provider. */
    public void refresh() {
        ListShowParameter list = (ListShowParameter)param;
        List<QFilter> filters = new ArrayList<>();
        if (list.getListFilterParameter() != null) {
            filters.addAll(list.getListFilterParameter().getQFilters());
        }
        if (tree != null) {
            String focus = tree.getTreeState().getFocusNodeId();
            BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(this, focus);
            fire(AbstractTreeListPlugin.class, p -> p.buildTreeListFilter(build));
            QFilter treeFilter = build.isCancel() ? null : treeModel.getListFilter(focus);
            if (treeFilter != null) {
                filters.add(treeFilter);
            }
        }
        SetFilterEvent filter = new SetFilterEvent(filters, null);
        fire(AbstractListPlugin.class, p -> p.setFilter(filter));
        BeforeCreateListDataProviderArgs create = new BeforeCreateListDataProviderArgs(this);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(create));
        ListDataProvider provider =
            create.getListDataProvider() == null ? new ListDataProvider() : create.getListDataProvider();
        provider.setQuery(meta.id, filter.getQFilters(), filter.getOrderBy());
        // Loads every matching row in one call (start 0, limit -1) with no paging, unlike the
        // host's list, which fetches its rows one page at a time.
        rows = provider.getData(0, -1);
        selectedRows.clear();
    }

    @Override
    protected ListSelectedRowCollection selection() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    protected OperationResult execute(String type, BeforeDoOperationEventArgs args) {
        switch (type) {
            case "new":
                openRow(null);
                break;
            case "delete":
                args.getListSelectedData().forEach(row -> Store.delete(meta.id, row.getPrimaryKeyValue()));
                refresh();
                break;
            case "enable":
                for (ListSelectedRow row : args.getListSelectedData()) {
                    DynamicObject obj = Store.find(meta.id, new QFilter("id", "=", row.getPrimaryKeyValue())).get(0);
                    obj.set("enable", "1");
                    Store.save(obj);
                }
                refresh();
                break;
            case "refresh":
                refresh();
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
        // Every operation type reports success here, including an unknown type that does nothing.
        // The host runs the operation's validations and can return a failed result.
        return new OperationResult(true, "");
    }

    /** A picker hands its selected rows back. */
    @Override
    protected Object returnData() {
        return ((ListShowParameter)param).isLookUp() ? selection() : null;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection();
    }

    // ---- what a person does ----

    /** A person selects these rows (by primary key) of the list. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (String.valueOf(pk).equals(String.valueOf(row.getPkValue()))) {
                    ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
                    selected.setNumber(number(row));
                    selectedRows.add(selected);
                }
            }
        }
    }

    /** A person opens a row (by primary key) of the list, or a new record for null: beforeShowBill, then the edit form. */
    public void openRow(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(meta.id);
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        bill.setPkId(pk);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        fire(AbstractListPlugin.class, p -> p.beforeShowBill(e));
        showForm(bill);
    }

    private static String number(DynamicObject row) {
        return row.getDataEntityType().fieldType("number") == null ? null : row.getString("number");
    }

    /** A person presses Enter in the filter panel with these values (field name -> value). */
    public void filterSearch(Map<String, Object> values) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        values.forEach((field, value) -> {
            Map<String, List<Object>> column = new LinkedHashMap<>();
            column.put("FieldName", Collections.singletonList(field));
            column.put("Value", Collections.singletonList(value));
            custom.add(column);
        });
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(filterValues));
        fire(AbstractListPlugin.class, p -> p.filterContainerSearchClick(args));
        refresh();
    }

    /** A person clicks a button of the tree's toolbar. */
    public void treeToolbarClick(String key) {
        EventObject e = new EventObject(new Button(key));
        fire(AbstractTreeListPlugin.class, p -> p.treeToolbarClick(e));
    }

    // ---- what a person sees ----

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
