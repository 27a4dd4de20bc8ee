// Stand-in of the kd.bos platform: a basedata field's control; click() opens its selector, and the user's
// choice is then typed into the field (Host.setValue), which fires propertyChanged.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class BasedataEdit extends Control {
    private int selectorOpened;

    public void click() {
        // Only counts the call in this stub; the platform's click() opens the selector.
        selectorOpened++;
    }

    /** How often the selector was opened (for the stand-in host). */
    public int getSelectorOpened() {
        return selectorOpened;
    }
}
