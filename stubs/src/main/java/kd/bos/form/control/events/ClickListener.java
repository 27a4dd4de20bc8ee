// Stand-in of the kd.bos platform: listens to clicks on a control (the event's source is the control);
// a listener may cancel a click in beforeClick, and then neither click nor the control's operation runs.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    void click(EventObject evt);
}
