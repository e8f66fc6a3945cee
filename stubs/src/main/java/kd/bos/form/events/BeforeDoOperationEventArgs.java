// Stand-in of the host platform: arguments before an operation runs; the source is the operation.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    public boolean cancel;
    private ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source) { super(source); }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public void setListSelectedData(ListSelectedRowCollection rows) { this.listSelectedData = rows; }
}
