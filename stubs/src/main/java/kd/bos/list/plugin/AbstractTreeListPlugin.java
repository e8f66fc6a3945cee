// Stand-in of the host platform: the base of tree list plug-ins; event methods are empty hooks.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = getTreeListView();
    }

    public ITreeListView getTreeListView() {
        return getView() instanceof IListView ? ((IListView)getView()).getTreeListView() : null;
    }

    public ITreeModel getTreeModel() {
        ITreeListView tree = getTreeListView();
        return tree == null ? null : tree.getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }
}
