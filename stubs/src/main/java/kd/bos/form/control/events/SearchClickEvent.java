// Stand-in of the host platform: the values entered in a filter panel.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return filterValues; }
}
