// Stand-in of the host platform: event before the tree of a tree list is built.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBuildTreeNodeEvent extends EventObject {
    public BeforeBuildTreeNodeEvent(Object source) { super(source); }
}
