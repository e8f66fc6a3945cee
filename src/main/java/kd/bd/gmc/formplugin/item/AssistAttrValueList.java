/*
 * Tree list plugin that keeps the tree's query sorted by the sort field in ascending order, limits
 * the tree filter to levels 0 and 1, and allows the toolbar's new button only when the root node
 * is selected. initAttrSeq runs both in initialize and before each tree node build, so the order
 * parameter is set again whenever nodes are rebuilt.
 */
package kd.bd.gmc.formplugin.item;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class AssistAttrValueList extends StandardTreeListPlugin {

    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
        super.beforeBuildTreeNode(e);
        initAttrSeq();
    }

    public void initialize() {
        super.initialize();
        initAttrSeq();
        // 树形查询过滤级别
        if (((IListView) getView()).getTreeListView() != null) {
            // The level filter is added only when the list view has a tree view.
            getTreeModel().getTreeFilter().add(new QFilter("level", "in", new Object[] {0, 1}));
        }
    }

    @Override
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = getTreeModel();
        Control ctl = (Control) e.getSource();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        // Any other selection is rejected with a tip before the default handling runs, including
        // no selection, because a null current id never equals the root id.
        if (ctl.getKey().equals("btnnew") && !getTreeModel().getRoot().getId().equals(currentNodeId)) {
            getView().showTipNotification(
                ResManager.loadKDString("只允许从根节点新增。", "AssistAttrValueList_0", "bd-gmc-formplugin", new Object[0]));
            return;
        }

        super.treeToolbarClick(e);
    }

    /**
     * Looks up the tree view once and keeps it, then writes "sort asc" into the model's query
     * parameters; it does nothing when there is no tree view or tree model.
     */
    public void initAttrSeq() {
        if (treeListView == null) {
            // 特征属性树
            if ((this.getView()) instanceof IListView) {
                treeListView = ((IListView) this.getView()).getTreeListView();
            }
        }

        if (treeListView == null) {
            return;
        }

        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        if (treeModel == null) {
            return;
        }
        Map<String, Object> queryParas = treeModel.getQueryParas();
        queryParas.put("order", "sort asc");
        treeModel.setQueryParas(queryParas);
    }
}
