// Stand-in of the host platform: a search box.
package kd.bos.form.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new CopyOnWriteArrayList<>();

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Stand-in only: a person types the text and presses Enter. */
    public void search(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        listeners.forEach(l -> l.search(e));
    }
}
