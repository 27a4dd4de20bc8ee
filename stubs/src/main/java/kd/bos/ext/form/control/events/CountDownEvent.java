// Stand-in of the kd.bos platform: a countdown came to its end.
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    public CountDownEvent(Object source) {
        super(source);
    }
}
