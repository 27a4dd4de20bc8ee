// Stand-in of the kd.bos platform: a step of a wizard was chosen.
package kd.bos.form.control.events;

import java.util.EventObject;

public class StepEvent extends EventObject {
    private final int value;

    public StepEvent(Object source, int value) {
        super(source);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
