// Stand-in of the kd.bos platform: the field a filter column filters on.
package kd.bos.filter;

public class FilterField {
    private final String fieldName;

    public FilterField(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The field's name as the list queries it, for example "eafc_arcorg.id". */
    public String getFieldName() {
        return fieldName;
    }
}
