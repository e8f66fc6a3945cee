// Stand-in of the host platform: the tree part of a tree list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    void refreshTreeView();

    TreeView getTreeView();

    ITreeModel getTreeModel();
}
