// Stand-in of the host platform: listener of tree node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent e) {}
}
