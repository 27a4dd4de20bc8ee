// Stand-in of the kd.bos platform: listens to clicks on entry rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
