// Stand-in of the kd.bos platform: a text value of a print row.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    public TextField(String value) {
        super(value);
    }
}
