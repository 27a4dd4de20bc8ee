// Stand-in of the kd.bos platform: one row of a print data source, fields by name.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Field getField(String name) {
        return fields.get(name);
    }

    public void put(String name, Field field) {
        fields.put(name, field);
    }

    /** The fields in the order they were put (the stand-in's print engine writes them so). */
    public Map<String, Field> getFields() {
        return fields;
    }
}
