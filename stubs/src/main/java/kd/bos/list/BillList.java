// Stand-in of the kd.bos platform: the grid of a list page (key "billlistap").
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }

    public String getBillFormId() {
        return ((ListView) view).getBillFormId();
    }

    /** A filter the next refresh applies, on top of the list's own. */
    public void setFilter(QFilter filter) {
        ((ListView) view).setGridFilter(filter);
    }
}
