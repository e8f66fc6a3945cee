// Stand-in of the host platform: arguments of the filter panel set-up.
package kd.bos.form.events;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }
    public FilterContainerInitEvent getFilterContainerInitEvent() { return filterContainerInitEvent; }
}
