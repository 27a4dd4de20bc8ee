// Stand-in of the kd.bos platform: the base of list plug-ins: the list's selection and the list hooks.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((ListView) getView()).getFocusRowPkId();
    }

    /** Called while the list's query is built. */
    public void setFilter(SetFilterEvent e) {
    }

    /** Called when the list's filter container is set up, before the first query. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** Called on a click on a row's hyperlink; unless cancelled, the row's bill opens. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
