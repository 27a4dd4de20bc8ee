// Stand-in of the kd.bos platform: a column of a list's common filter, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final FilterField filterField;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.filterField = new FilterField(fieldName);
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : new ArrayList<>(defaultValues);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
