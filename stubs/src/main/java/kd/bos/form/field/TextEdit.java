// Stand-in of the kd.bos platform: a text field's control; a click on its button goes to the button's listeners.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
