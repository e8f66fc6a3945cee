// Stand-in of the host platform: the tree model of a tree list form.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    void setRoot(TreeNode root);

    TreeNode createRootNode();

    List<QFilter> getTreeFilter();

    GroupProp getGroupProp();

    TreeNode refreshNode(Object nodeId);
}
