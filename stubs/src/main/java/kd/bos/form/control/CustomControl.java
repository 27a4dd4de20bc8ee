// Stand-in of the kd.bos platform: a custom (front-end) control; the page sends it data, and its events
// come back to the page's plug-ins through customEvent.
package kd.bos.form.control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    /** The data the page sent to the control. */
    public Object getData() {
        return data;
    }
}
