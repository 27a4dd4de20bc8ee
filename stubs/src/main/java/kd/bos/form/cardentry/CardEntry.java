// Stand-in of the kd.bos platform: an entry shown as cards; a click on a card is a row click.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** Selects a card: it becomes the selected and current row, without a click event. */
    public void selectCard(int row) {
        selectRows(new int[]{row});
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    /** The stand-in shows the model's rows as they are. */
    public void refreshData() {
    }
}
