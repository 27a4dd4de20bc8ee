// Stand-in of the kd.bos platform: a page of a tab control, with its caption.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TabPage extends Control {
    private String text;

    public void setText(LocaleString text) {
        this.text = text == null ? null : text.getLocaleValue();
    }

    /** The caption shown on the tab. */
    public String getText() {
        return text;
    }
}
