// Stand-in of the kd.bos platform: the grid of an entry (its key is the entry's key), with selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The rows the grid shows: the entry's rows in the page's model. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    /** Delivers a user's click on a row: the row becomes the selected and current one. */
    public void fireRowClick(int row) {
        selectRows = row < 0 ? new int[0] : new int[]{row};
        if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** Delivers a user's click on a cell's hyperlink. */
    public void fireHyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
