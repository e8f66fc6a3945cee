// Stand-in of the host platform: listener of a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {}
}
