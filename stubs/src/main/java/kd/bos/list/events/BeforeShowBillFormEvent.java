// Stand-in of the host platform: event before a list opens a record form.
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }
    public BillShowParameter getParameter() { return parameter; }
}
