// Stand-in of the kd.bos platform: a combo field's control; the items it offers can be narrowed.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    /** The items set by a plug-in, or null when it offers the field's own items. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
