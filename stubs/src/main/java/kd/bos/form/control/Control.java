// Stand-in of the host platform: a control of a form, known by its key.
package kd.bos.form.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {
    private final String key;
    private boolean mustInput;
    /** Stand-in only: the plug-ins that registered for its clicks. */
    public final List<AbstractFormPlugin> clickListeners = new CopyOnWriteArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
