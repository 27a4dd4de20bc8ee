// Stand-in of the kd.bos platform: a value of a print row.
package kd.bos.print.core.data.field;

public class Field {
    private final Object value;

    protected Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
