// Stand-in of the kd.bos platform: a toolbar; a click on one of its items goes to its item listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The item listeners (for the stand-in's view, which delivers item clicks). */
    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
