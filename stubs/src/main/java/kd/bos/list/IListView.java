// Stand-in of the kd.bos platform: an open list page.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    /** The bill form id the list was opened for (for example "eafc_floor_config_base_pc"). */
    String getBillFormId();

    /** Queries the rows again, with the list's filters. */
    void refresh();
}
