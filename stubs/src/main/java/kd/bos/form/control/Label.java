// Stand-in of the kd.bos platform: a text label.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    /** The text shown (for the stand-in host to read). */
    public String getText() {
        return text;
    }
}
