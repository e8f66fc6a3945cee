// Stand-in of the host platform: listener before a reference field opens its picker.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    default void beforeF7Select(BeforeF7SelectEvent e) {}
}
