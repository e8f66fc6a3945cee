// Stand-in of the host platform: the grid of a list form.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;

public class BillList extends Control {
    private final FormView view;

    public BillList(String key, FormView view) {
        super(key);
        this.view = view;
    }

    /** Reloads the list's rows. */
    public void refresh() {
        ((ListView)view).refresh();
    }
}
