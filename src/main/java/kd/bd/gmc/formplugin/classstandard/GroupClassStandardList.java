/*
 * Drives a tree list of class standards: a combo offers the bd_goodsclassstandard records visible
 * to the user's orgs, and the selected standard decides which mdr_item_class nodes the tree shows,
 * loaded level by level by parent. A virtual unclassified node with id "0" is added under the
 * root. The focused node becomes a list filter on ids from bd_itemclassentry rows of that node's
 * subtree, or on ids in no row for the unclassified node. Page cache entries createOrg and
 * isOpenAll carry the filter-panel org and the expand-all request between handlers. Several
 * handlers rebuild the tree the same way: new root, clear, add, click.
 */
package kd.bd.gmc.formplugin.classstandard;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gmc.common.f7.F7Utils;
import kd.bd.gmc.common.util.CommonUtils;
import kd.bd.gmc.util.ItemClassStandardUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class GroupClassStandardList extends StandardTreeListPlugin {
    private static Log logger = LogFactory.getLog(GroupClassStandardList.class);
    /**
     * Fixed id for the tree root: genRefreshFilter returns no filter for it, getTreeChildren
     * queries parent 0 for it, and classes without a parent are hung under it.
     */
    public static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    public static final String PROP_STANDARDLST = "cmbstandardlst";
    /**
     * Id of the virtual unclassified node; treeNodeClick and refreshNode give it no children, and
     * genRefreshFilter inverts its filter to "not in".
     */
    private static final String NO_GROUP = "0";
    public static final String PROP_ID = "id";
    public static final String PROP_PARENT = "parent";
    public static final String PROP_GROUP = "group";
    public static final String PROP_LONGNUMBER = "longnumber";
    private static final String PARAM_INIT_GROUP_ID = "initGROUPId";
    private static final String USEORG_FILEDNAME = "useorg.id";
    public static final String OP_OPEN = "btn_open";
    /**
     * Name of the custom show parameter that afterBindData reads as the requested standard id.
     */
    public static final String CP_GROUPSTANDARD = "groupStandard";

    @Override
    public void buildTreeListFilter(final BuildTreeListFilterEvent e) {
        // Cancelled so the framework builds no tree-list filter; node filtering is added in
        // setFilter through genRefreshFilter instead.
        e.setCancel(true);
    }

    @Override
    public void afterBindData(final EventObject e) {
        // Runs only while the combo has no value, so later binds skip it; setComboEdit below
        // already sets a value when any standard loads, and the steps after it may overwrite that.
        if (this.getModel().getValue(GroupClassStandardList.PROP_STANDARDLST) == null) {
            final ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
            final List<Map<String, Object>> standardLists = this.getComData();
            this.setComboEdit(standardLists);
            String groupStandard = "";
            // A missing or blank groupStandard parameter leaves groupStandard empty.
            if (null != param.getCustomParam("groupStandard")
                && StringUtils.isNotBlank(param.getCustomParam("groupStandard").toString())) {
                groupStandard = param.getCustomParam("groupStandard").toString();
            }
            final String defGroupStandard = "1";
            final List<String> standardIds = new ArrayList<>();
            if (standardLists != null && standardLists.size() > 0) {
                for (final Map<String, Object> standardMap : standardLists) {
                    standardIds.add(standardMap.get("id").toString());
                }
            }

            // With no visible standard the combo is cleared and the tree holds only the root.
            if (standardIds == null || standardIds.size() == 0) {
                final TreeView treeView = this.getTreeListView().getTreeView();
                final TreeNode root = this.getTreeModel().createRootNode();
                // createRootNode may give null, and then the view is only refreshed; otherwise all
                // nodes are dropped, the new root is added and clicked programmatically.
                if (root == null) {
                    treeListView.refreshTreeView();
                }

                else {
                    treeListView.getTreeView().deleteAllNodes();
                    treeView.addNode(root);
                    this.getModel().setValue(GroupClassStandardList.PROP_STANDARDLST, "");
                    treeView.treeNodeClick("", root.getId());
                }

                return;
            }
            // If standard "1" was not loaded, the first loaded id replaces any passed
            // groupStandard; e.g. ids [5, 7] with groupStandard 7 select 5.
            if (!standardIds.contains(defGroupStandard)) {
                groupStandard = standardIds.get(0);
            }
            // When "1" is loaded and no parameter came in, "1" is selected.
            if (!StringUtils.isBlank(groupStandard)) {
                this.getModel().setValue(GroupClassStandardList.PROP_STANDARDLST, groupStandard);
            } else {
                this.getModel().setValue(GroupClassStandardList.PROP_STANDARDLST, defGroupStandard);
            }
            this.getView().updateView(GroupClassStandardList.PROP_STANDARDLST);

            // The rebuild is skipped only when groupStandard is exactly "1"; an empty
            // groupStandard, which selected "1" above, still rebuilds.
            if (groupStandard != null && !groupStandard.equals(defGroupStandard)) {
                final TreeView treeView = this.getTreeListView().getTreeView();
                final TreeNode root = this.getTreeModel().createRootNode();
                if (root == null) {
                    treeListView.refreshTreeView();
                }

                else {
                    treeListView.getTreeView().deleteAllNodes();
                    treeView.addNode(root);
                    treeView.treeNodeClick("", root.getId());
                }
            }
        }
    }

    /**
     * Builds the list filter for the focused tree node from the ids that bd_itemclassentry returns
     * under the selected standard.
     */
    private QFilter genRefreshFilter(final String nodeId) {
        // 根节点
        if (ROOTNODEID.equals(nodeId)) {
            return null;
        }
        QFilter qFilter = null;
        Object classStandardId = this.getModel().getValue(PROP_STANDARDLST);
        // No selected standard falls back to "1", as in getTreeChildren.
        if (CommonUtils.isNull(classStandardId)) {
            classStandardId = "1";
        }
        // The standard id must parse as a long, otherwise NumberFormatException is thrown.
        final QFilter f1 = new QFilter("classstandardid", "=", Long.parseLong(classStandardId.toString()));
        QFilter[] qFilters = null;
        // A null node id also takes the else branch, but because it is not "0" it later gets an
        // "in" filter over every entry of the standard.
        if (null != nodeId && !NO_GROUP.equals(nodeId)) {
            // Covers the node and all its descendants, so a parent node lists the rows of its
            // subclasses too.
            final List<Long> groupIds = this.queryGroupsByGroupId("mdr_item_class", classStandardId, nodeId);
            final QFilter f2 = new QFilter("goodsclasssid", "in", groupIds);
            qFilters = new QFilter[] {f1, f2};
        } else {// 未分类
            qFilters = new QFilter[] {f1};
        }
        final Set<Long> itemIdSets = new HashSet<>();
        final DynamicObjectCollection itemDynObjColl = QueryServiceHelper
            .query("bd_itemclassentry", PROP_ID, qFilters);
        for (final DynamicObject itemDynObj : itemDynObjColl) {
            itemIdSets.add(itemDynObj.getLong(PROP_ID));
        }
        // E.g. node 12 with subtree {12, 15} keeps only ids whose entries point to class 12 or 15,
        // while node "0" drops every id that has any entry in the standard.
        if (NO_GROUP.equals(nodeId)) {
            qFilter = new QFilter("id", "not in", itemIdSets);
        } else {
            qFilter = new QFilter("id", "in", itemIdSets);
        }

        return qFilter;
    }

    /**
     * 查询所有子类id
     */
    private List<Long> queryGroupsByGroupId(final String entity, final Object standardId, final Object id) {
        // For a leaf, returns the id alone. Otherwise returns the node and every class of the
        // standard whose longnumber starts with the node's longnumber and "!". A null id gives
        // null, not an empty list.
        if (id == null) {
            return null;
        }
        final List<Long> list = new ArrayList<>();
        // queryOne is expected to find the node; its isleaf flag decides whether a subtree query
        // is needed.
        final DynamicObject queryOne = QueryServiceHelper.queryOne(entity, PROP_LONGNUMBER + "," + "isleaf",
            new QFilter[] {new QFilter(PROP_ID, "=", Long.parseLong(id.toString()))});
        if (queryOne.getBoolean("isleaf")) {
            list.add(Long.parseLong(id.toString()));
            return list;
        }
        final String longnumber = queryOne.getString(PROP_LONGNUMBER);
        // The "!" separator limits the match to true descendants: longnumber 01 matches 01!02 and
        // 01!02!03 but not 011.
        final QFilter f1 = new QFilter(PROP_LONGNUMBER, "=", longnumber)
            .or(new QFilter(PROP_LONGNUMBER, "like", longnumber + "!%"));
        // Restricting to the standard keeps out classes of other standards that share the same
        // longnumber.
        final QFilter f2 = new QFilter("standard", "=", Long.parseLong(standardId.toString()));
        final QFilter[] qFilters = {f1, f2};
        ORM orm = ORM.create();
        // try-with-resources closes the DataSet even when reading rows throws.
        try (DataSet ds = orm.queryDataSet(ItemClassStandardUtils.class.getName(), entity, PROP_ID, qFilters)) {
            final Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                final Row row = iter.next();
                if (row.getString(PROP_ID) != null) {
                    list.add(Long.parseLong(row.getString(PROP_ID)));
                }
            }
        }
        return list;
    }

    /**
     * 获取分类标准列表
     */
    private List<Map<String, Object>> getComData() {
        // createOrg is put into the page cache by filterContainerSearchClick; when set, only that
        // org's base-data filter applies.
        final String createOrg = this.getPageCache().get("createOrg");
        QFilter enableFilter = F7Utils.getEnableFilter();
        QFilter authorizedFilter = null;

        if (createOrg != null) {
            authorizedFilter = BaseDataServiceHelper.getBaseDataFilter("bd_goodsclassstandard",
                Long.parseLong(createOrg));
        } else {
            // Without it, the filters of the orgs from CommonUtils.getAllCuOrg are combined; no
            // orgs means no standards at all.
            final DynamicObjectCollection authorizedOrgs = CommonUtils.getAllCuOrg("bd_goodsclassstandard");
            if (authorizedOrgs == null || authorizedOrgs.size() == 0) {
                return new ArrayList<>(0);
            } else {
                final Set<Object> filterStrSet = new HashSet<>();
                QFilter idFilter = null;
                // The first org's filter is the base; the loop from index 1 ORs later orgs'
                // filters onto it, skipping a filter whose value was recorded, and while the base
                // is still null the next org's filter takes its place.
                authorizedFilter = BaseDataServiceHelper.getBaseDataFilter("bd_goodsclassstandard",
                    authorizedOrgs.get(0).getLong("id"));
                if (!CommonUtils.isNull(authorizedFilter)) {
                    filterStrSet.add(authorizedFilter.getValue());
                }

                // 循环授权组织，合并基础数据过滤条件
                int count = authorizedOrgs.size();
                for (int i = 1; i < count; i++) {
                    if (authorizedFilter == null) {
                        authorizedFilter = BaseDataServiceHelper.getBaseDataFilter("bd_goodsclassstandard",
                            authorizedOrgs.get(i).getLong("id"));
                        if (!CommonUtils.isNull(authorizedFilter)) {
                            filterStrSet.add(authorizedFilter.getValue());
                        }

                    } else {
                        idFilter = BaseDataServiceHelper.getBaseDataFilter("bd_goodsclassstandard",
                            authorizedOrgs.get(i).getLong("id"));
                        if (!CommonUtils.isNull(idFilter)) {
                            if (!filterStrSet.contains(idFilter.getValue())) {
                                authorizedFilter.or(idFilter);
                            } else {
                                filterStrSet.add(idFilter.getValue());
                            }
                        }
                    }
                }
            }
        }

        // A null authorized filter leaves only the enable filter from F7Utils.
        final QFilter[] qfilers = authorizedFilter == null ? new QFilter[] {enableFilter}
            : new QFilter[] {enableFilter, authorizedFilter};

        // Only id, number, name and ispreset are loaded; each map value becomes one combo entry.
        final Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bd_goodsclassstandard",
            String.join(",", PROP_ID, "number", "name", "ispreset"), qfilers);

        // An empty result returns an empty list, which sends afterBindData down its no-standard
        // path.
        if (bizMap == null || bizMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        final List<Map<String, Object>> listStandard = new ArrayList<>(16);
        final Iterator<Map.Entry<Object, DynamicObject>> iter = bizMap.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<Object, DynamicObject> entry = iter.next();
            final DynamicObject dyStandard = entry.getValue();
            // All values are stored as strings, and ispreset becomes "1" or "0" because
            // buildComboItems compares it with "1".
            final Map<String, Object> map = new HashMap<>(8);
            map.put(PROP_ID, dyStandard.get(PROP_ID).toString());
            map.put("name", dyStandard.get("name").toString());
            map.put("ispreset", dyStandard.getBoolean("ispreset") ? "1" : "0");
            listStandard.add(map);
        }
        return listStandard;
    }

    /**
     * 设置分类标准下拉选项
     */
    private void setComboEdit(final List<Map<String, Object>> standardList) {
        // Rebuilds the combo options and, through buildComboItems, also sets the combo value.
        final ComboEdit combo = this.getView().getControl(GroupClassStandardList.PROP_STANDARDLST);
        this.fillComboItems(combo, this.buildComboItems(standardList));
    }

    private void fillComboItems(final ComboEdit comboEdit, final Map<String, LocaleString> items) {
        // Options follow the map's iteration order; the map from buildComboItems is a HashMap, so
        // that order need not match the list's order.
        final List<ComboItem> comboItems = new ArrayList<>(16);
        final Iterator<Map.Entry<String, LocaleString>> iter = items.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, LocaleString> entry = iter.next();
            final ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 构建下拉选项，并默认选中预置分类标准（无预置时取第一个）
     */
    private Map<String, LocaleString> buildComboItems(final List<Map<String, Object>> standardList) {
        final Map<String, LocaleString> comboItems = new HashMap<>(16);
        if (standardList != null && standardList.size() > 0) {
            boolean isPreset = false;
            // The initial 1 never survives for a non-empty list: either a preset id or the first
            // id replaces it.
            Object standardId = 1;
            for (final Map<String, Object> map : standardList) {
                if ("1".equals(map.get("ispreset"))) {
                    standardId = map.get("id");
                    isPreset = true;
                    break;
                }
            }
            for (final Map<String, Object> obj : standardList) {
                // The casts rely on getComData having stored id and name as strings.
                final String id = (String)obj.get(PROP_ID);
                final String fName = (String)obj.get("name");
                comboItems.put(id, new LocaleString(fName));
            }

            if (!isPreset) {
                standardId = standardList.get(0).get(PROP_ID);
            }
            this.getModel().setValue(PROP_STANDARDLST, standardId);
            return comboItems;
        }
        // An empty list gives no options and leaves the combo value unchanged.
        return comboItems;
    }

    @Override
    public void treeNodeClick(final TreeNodeEvent e) {
        final String nodeId = e.getNodeId().toString();
        final TreeNode rootNode = this.getTreeModel().getRoot();
        // The node must be found under the current root through getTreeNode; otherwise the click
        // is ignored.
        if (rootNode != null && rootNode.getTreeNode(nodeId, 20) != null) {
            // The unclassified node has no children, so nothing is queried for it.
            if (NO_GROUP.equals(nodeId)) {
                return;
            }
              // Asks the tree view for the node's children under its parent.
              treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
        }

    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers btn_open so that click receives it.
        this.addClickListeners(new String[] {OP_OPEN});
    }

    @Override
    public void initializeTree(final EventObject e) {
        super.initializeTree(e);
        this.initTree();
    }

    private void initTree() {
        // Starts the tree as a root with an empty child list and makes it the current node.
        final TreeNode root = this.getTreeModel().createRootNode();
        if (root != null) {
            root.setChildren(new ArrayList<>(0));
            this.getTreeModel().setRoot(root);
            final String rootId = root.getId();
            this.getTreeModel().setCurrentNodeId(rootId);
            logger.info("分类标准根节点ID为：" + rootId);
        }
    }

    @Override
    public void refreshNode(final RefreshNodeEvent e) {
        // 查询子节点,如果是虚拟的【未分类】退出
        final String nodeId = e.getNodeId().toString();
        if (NO_GROUP.equalsIgnoreCase(nodeId)) {
            e.setChildNodes(new ArrayList<>());
            return;
        }

        // isOpenAll is "true" only during click's handling of btn_open; then the whole subtree is
        // loaded and every node is marked opened.
        final String isOpenAll = this.getPageCache().get("isOpenAll");
        boolean flag = false;
        if (isOpenAll != null && Boolean.TRUE.toString().equals(isOpenAll)) {
            flag = true;
        }

        // textFormat stays empty unless the tree model is a TreeListModel, and with it empty the
        // node text is just the name.
        String textFormat = "";
        final ITreeListView treeView = this.getTreeListView();
        if (treeView != null) {
            final ITreeModel treeModel = treeView.getTreeModel();
            if (treeModel instanceof TreeListModel) {
                final TreeListModel treeListModel = (TreeListModel)treeModel;
                textFormat = treeListModel.getTextFormat();
            }
        }
        // The same flag is passed as both isGetAllSub and isOpen, so full loading and opening go
        // together.
        final List<TreeNode> treeNodes = this.getTreeChildren(nodeId, flag, flag, textFormat);

        // 只有根节点才加未分类
        if (nodeId.equals(this.getTreeModel().getRoot().getId())) {
            final String NODE_NAME_UNKNOWN = ResManager.loadKDString("未分类", "GroupClassStandardList_0",
                "bd-gmc-formplugin", new Object[0]);
            // The unclassified node is appended last, with the root as parent and id "0", which
            // treeNodeClick, refreshNode and genRefreshFilter handle specially.
            final TreeNode noGroupNode = new TreeNode(nodeId, NO_GROUP, NODE_NAME_UNKNOWN, false);
            treeNodes.add(noGroupNode);
        }
        e.setChildNodes(treeNodes);

    }

    /**
     * 获取过滤的一般节点
     *
     * @param nodeId 父节点id
     * @param isGetAllSub 是否全部展开
     * @param isOpen 是否展开
     * @param textFormat 格式化文本
     */
    private List<TreeNode> getTreeChildren(final String nodeId, final boolean isGetAllSub, final boolean isOpen,
        final String textFormat) {
        final List<TreeNode> treeNodes = new ArrayList<>();
        // No selected standard falls back to "1", like genRefreshFilter.
        Object value = this.getModel().getValue(PROP_STANDARDLST);
        if (CommonUtils.isNull(value)) {
            value = "1";
        }
        String pId = nodeId;
        // The root maps to parent 0, so top-level classes are those stored with parent 0; other
        // node ids must parse as longs.
        if (ROOTNODEID.equals(nodeId)) {
            pId = NO_GROUP;
        }
        final QFilter qFilter = new QFilter("standard", "=", Long.parseLong(value.toString()));
        final QFilter qFilter2 = new QFilter(PROP_PARENT, "=", Long.parseLong(pId));
        final DynamicObject[] loads =
            BusinessDataServiceHelper.load("mdr_item_class", "id,number,name,parent,longnumber,isleaf",
                new QFilter[] {qFilter, qFilter2});
        for (final DynamicObject group : loads) {
            if (group.getPkValue() != null) {
                final TreeNode treeNode = new TreeNode();
                treeNode.setId(group.getPkValue().toString());
                // 无上级分类时挂在根节点下
                treeNode
                    .setParentid(group.get(PROP_PARENT) == null ? ROOTNODEID
                        : group.getDynamicObject(PROP_PARENT).getPkValue().toString());
                String name = group.getLocaleString("name").getLocaleValue();
                final String number = group.getString("number");
                // A blank localized name falls back to the plain name value.
                if (StringUtils.isBlank(name)) {
                    name = group.getString("name");
                }
                String text = "";
                if (StringUtils.isNotBlank(textFormat)) {
                    // E.g. textFormat "{code} {name}" with number 01 and name Food gives "01
                    // Food"; a blank result falls back to the name.
                    text = textFormat.replace("{name}", name).replace("{code}", number);
                }
                if (StringUtils.isBlank(text)) {
                    treeNode.setText(name);
                } else {
                    treeNode.setText(text);
                }
                treeNode.setLongNumber(group.getString(PROP_LONGNUMBER));
                final Object isLeaf = group.get("isleaf");
                // 设置子节点
                if (isLeaf != null) {
                    if (!(Boolean)isLeaf) {
                        if (isGetAllSub) {
                            treeNode.addChildren(
                                getTreeChildren(group.getPkValue().toString(), isGetAllSub, isOpen, textFormat));
                        } else {
                            treeNode.addChildren(new ArrayList<>());
                        }
                    }
                }

                if (isOpen) {
                    treeNode.setIsOpened(isOpen);
                }
                treeNodes.add(treeNode);
            }
        }
        return treeNodes;
    }

    /**
     * 展开指定节点
     */
    @Override
    public void expendTreeNode(final TreeNodeEvent e) {
        final TreeNode rootNode = this.getTreeModel().getRoot();
        final String nodeId = (String)e.getNodeId();
        // Ignores blank ids and ids that getTreeNode cannot find under the root.
        if (rootNode == null || StringUtils.isBlank(nodeId) || rootNode.getTreeNode(nodeId, 20) == null) {
            return;
        }
        // Reloads the node through the tree model; a null result leaves the tree unchanged.
        final TreeNode node = this.getTreeListView().getTreeModel().refreshNode(nodeId);
        if (node == null) {
            return;
        }
        node.setIsOpened(true);
        e.setExpandedNode(node);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control ctr = (Control)evt.getSource();
        if (ctr == null) {
            return;
        }
        final String itemkey = ctr.getKey();
        if (OP_OPEN.equals(itemkey)) {
            final TreeView treeView = this.getTreeListView().getTreeView();
            // The focused node is saved before the rebuild so it can be clicked again afterwards.
            final String oldFocusNodeId = treeView.getTreeState().getFocusNodeId();
            final TreeNode root = this.getTreeModel().createRootNode();
            if (root == null) {
                treeListView.refreshTreeView();
            }

            else {

                // While isOpenAll is set, refreshNode loads every level and marks nodes opened;
                // the root's children are queried next under that flag.
                this.getPageCache().put("isOpenAll", "true");
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeListView.getTreeView().queryTreeNodeChildren(root.getParentid(), root.getId());
                // Clicks the previously focused node again unless it was the root or nothing was
                // focused.
                if (null != oldFocusNodeId && !ROOTNODEID.equals(oldFocusNodeId)) {
                    this.getPageCache().put("isOpenAll", "true");
                    treeView.treeNodeClick("", oldFocusNodeId);
                }
                // The flag is removed so later expansions load one level at a time again.
                this.getPageCache().remove("isOpenAll");
            }
        }
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);

        // The focused node decides the filter; genRefreshFilter gives null for the root, and then
        // nothing is added.
        final String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        final List<QFilter> qFilters = e.getQFilters();
        final QFilter filter = genRefreshFilter(nodeId);
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propertyName = e.getProperty().getName();
        // A new standard means a different class set, so the tree is rebuilt from a fresh root and
        // the page-id keyed cache entries are dropped.
        if (PROP_STANDARDLST.equals(propertyName)) {// 分类树
            final TreeView treeView = this.getTreeListView().getTreeView();
            final TreeNode root = this.getTreeModel().createRootNode();
            if (root == null) {
                treeListView.refreshTreeView();
            }

            else {
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            this.clearPageCache();
        }
    }

    @Override
    public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {

        final Map<String, List<Map<String, List<Object>>>> filterValues =
            args.getSearchClickEvent().getFilterValues();

        // Only the customfilter group is read; without it nothing happens.
        final List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }
        String orgId = null;
        for (final Map<String, List<Object>> customFiter : customFiterList) {
            final List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0) {
                continue;
            }

            // Only a condition on useorg.id matters, and only its first value is used.
            if (!GroupClassStandardList.USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }

            final List<Object> orgIds = customFiter.get("Value");
            if (orgIds == null || orgIds.size() == 0) {
                continue;
            }

            orgId = String.valueOf(orgIds.get(0));
            final String createOrg = this.getPageCache().get("createOrg");

            // The same org as before changes nothing, so the tree and combo stay as they are.
            if (orgId.equals(createOrg)) {
                return;
            }
            // Caching the org makes getComData filter standards by that org alone, so the combo is
            // reloaded and the tree rebuilt for it.
            this.getPageCache().put("createOrg", orgId);

            final List<Map<String, Object>> standardLists = this.getComData();
            this.setComboEdit(standardLists);

            final TreeView treeView = this.getTreeListView().getTreeView();
            final TreeNode root = this.getTreeModel().createRootNode();
            if (root == null) {
                treeListView.refreshTreeView();
            }

            else {
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            this.clearPageCache();
            // Only the first matching useorg.id condition is processed.
            break;
        }
    }

    /**
     * 清理缓存信息
     */
    private void clearPageCache() {
        // Removes four entries whose keys are the page id plus a suffix; propertyChanged and
        // filterContainerSearchClick call this after each tree rebuild.
        final String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        final String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        final String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        final String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        this.getPageCache().remove(searchNodesCacheKey);
        this.getPageCache().remove(matchNodesCacheKey);
        this.getPageCache().remove(oldSearchTextCacheKey);
        this.getPageCache().remove(searchIndexCacheKey);
    }
}
