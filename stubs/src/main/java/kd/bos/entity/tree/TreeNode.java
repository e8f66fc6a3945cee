// Stand-in of the host platform: a node of a tree control; a JSON bean.
package kd.bos.entity.tree;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private String longNumber;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {}
    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }
    public TreeNode(String parentId, String id, String text, boolean isOpened) {
        this(parentId, id, text);
        this.isOpened = isOpened;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public boolean getIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }

    public void addChild(TreeNode child) {
        if (children == null) children = new ArrayList<>();
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) children = new ArrayList<>();
        children.addAll(nodes);
    }

    public TreeNode getTreeNode(String id, int depth) {
        if (id.equals(this.id)) return this;
        if (depth > 0 && children != null) {
            for (TreeNode c : children) {
                TreeNode n = c.getTreeNode(id, depth - 1);
                if (n != null) return n;
            }
        }
        return null;
    }

    public void deleteChildNode(String id) {
        if (children == null) return;
        children.removeIf(c -> id.equals(c.id));
        children.forEach(c -> c.deleteChildNode(id));
    }

    public int getNodeLevel(String id, int start) {
        if (id.equals(this.id)) return start;
        if (children != null) {
            for (TreeNode c : children) {
                int level = c.getNodeLevel(id, start + 1);
                if (level != -1) return level;
            }
        }
        return -1;
    }
}
