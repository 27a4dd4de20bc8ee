// Stand-in of the kd.bos platform: the grid of a list page (key "billlistap").
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Meta;

public class BillList extends Control {
    private List<IListColumn> columns;

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }

    public String getBillFormId() {
        return ((ListView) view).getBillFormId();
    }

    /** The list's columns (metadata "listColumns" of the entity); hidden ones stay in the list. */
    public List<IListColumn> getListFieldsControlColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            for (String key : Meta.get(getBillFormId()).list("listColumns")) {
                columns.add(new Column(key));
            }
        }
        return columns;
    }

    /** The columns of the grid, in order. */
    public List<IListColumn> getShowListColumns() {
        return getListFieldsControlColumns();
    }

    public ListFilterParameter getQueryFilterParameter() {
        return ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter();
    }

    private static final class Column implements IListColumn {
        private final String key;
        private int visible = 1;

        Column(String key) {
            this.key = key;
        }

        @Override
        public String getListFieldKey() {
            return key;
        }

        @Override
        public void setVisible(int visible) {
            this.visible = visible;
        }

        @Override
        public int getVisible() {
            return visible;
        }
    }

    /** A filter the next refresh applies, on top of the list's own. */
    public void setFilter(QFilter filter) {
        ((ListView) view).setGridFilter(filter);
    }
}
