// Stand-in of the host platform: arguments of a search in the filter panel.
package kd.bos.form.events;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }
    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }
}
