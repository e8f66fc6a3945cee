// Stand-in of the host platform: event before a tree list filters its rows to a node.
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {
    private final Object nodeId;
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }
    public Object getNodeId() { return nodeId; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
