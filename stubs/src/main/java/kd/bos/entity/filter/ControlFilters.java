// Stand-in of the kd.bos platform: the filter values of a list's filter controls, by field name.
package kd.bos.entity.filter;

import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> fastFilter;
    private final Map<String, List<Object>> filter;

    public ControlFilters(Map<String, List<Object>> fastFilter, Map<String, List<Object>> filter) {
        this.fastFilter = fastFilter;
        this.filter = filter;
    }

    /** The values of a field: its common filter values, else its fast filter values, else null. */
    public List<Object> getFilter(String fieldName) {
        List<Object> values = filter == null ? null : filter.get(fieldName);
        if (values == null && fastFilter != null) {
            values = fastFilter.get(fieldName);
        }
        return values;
    }
}
