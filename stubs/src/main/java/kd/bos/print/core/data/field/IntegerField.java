// Stand-in of the kd.bos platform: an integer value of a print row.
package kd.bos.print.core.data.field;

public class IntegerField extends Field {
    public IntegerField(Integer value) {
        super(value);
    }
}
