// Stand-in of the kd.bos platform: listens to clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
