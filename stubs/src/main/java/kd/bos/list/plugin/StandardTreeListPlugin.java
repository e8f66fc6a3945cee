// Stand-in of the host platform: the base of standard tree list plug-ins.
package kd.bos.list.plugin;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
