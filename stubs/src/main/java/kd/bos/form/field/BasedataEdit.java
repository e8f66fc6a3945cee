// Stand-in of the host platform: a base data field's control (its F7 picker).
package kd.bos.form.field;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private QFilter qFilter;
    /** Stand-in only: the listeners the F7 fires. */
    public final List<BeforeF7SelectListener> f7Listeners = new CopyOnWriteArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
