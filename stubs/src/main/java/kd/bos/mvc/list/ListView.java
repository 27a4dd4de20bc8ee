// Stand-in of the kd.bos platform: the view of a list page ("bos_list", or the lookup "bos_listf7") of a
// bill form: its entity's rows through the list filter, the grid filter and the plug-ins' setFilter, with
// the selected rows, the focused row and hyperlink clicks. Data operations act on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.EntityMetadataCache;
import standin.Meta;
import standin.Operations;
import standin.Store;

public class ListView extends FormView implements IListView {
    private static final String FILTER_VALUES_CACHE = "filtercontainerap_cachedFilterValues";
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private ListSelectedRow currentSelectedRowInfo;
    private QFilter gridFilter;
    /** The values of the filter container's common filter columns (metadata "filterColumns"), by field. */
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, Meta.get(parameter.getBillFormId()), Meta.get(parameter.getBillFormId()).listPlugins());
        // The list's toolbar tells every list plug-in of its item clicks, as the platform does.
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                addItemClickListener("toolbarap", (AbstractListPlugin) plugin);
            }
        }
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    protected Map<String, String> controlTypes() {
        Map<String, String> types = super.controlTypes();
        types.putIfAbsent("billlistap", "BillList");
        types.putIfAbsent("toolbarap", "Toolbar");
        return types;
    }

    @Override
    protected void bindData() {
        initFilterContainer();
        refresh();
        Object selected = listParameter().getSelectedRow();
        // A preselected row the list does not show is left unselected, as the platform does.
        if (selected != null && rows.stream().anyMatch(row -> String.valueOf(row.getPkValue()).equals(String.valueOf(selected)))) {
            select(selected);
        }
    }

    @Override
    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    /** The entity behind the list (for a "_pc" list form, the entity it shows). */
    public String getEntityTypeId() {
        return entityId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The row whose hyperlink was clicked last. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setGridFilter(QFilter filter) {
        this.gridFilter = filter;
    }

    /** Queries the rows: list filter AND grid filter AND the plug-ins' custom and main-org filters; the selection is cleared. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (listParameter().getListFilterParameter().getFilter() != null) {
            filters.add(listParameter().getListFilterParameter().getFilter());
        }
        if (gridFilter != null) {
            filters.add(gridFilter);
        }
        for (Map.Entry<String, List<Object>> value : filterValues.entrySet()) {
            filters.add(new QFilter(value.getKey(), "in", value.getValue()));
        }
        SetFilterEvent event = new SetFilterEvent(this);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        filters.addAll(event.getCustomQFilters());
        if (event.getMainOrgQFilter() != null) {
            filters.add(event.getMainOrgQFilter());
        }
        rows.clear();
        rows.addAll(Store.load(entityId, filters.toArray(new QFilter[0])));
        if (event.getOrderBy() != null) {
            // Only the first field of the order-by text, with an optional "asc" or "desc" right
            // after it, sorts the rows, and the sort runs in memory; the platform hands the whole
            // order-by clause to its query, so later fields also count there.
            String[] order = event.getOrderBy().trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(row -> sortKey(row.get(order[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        selectedRows.clear();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : String.valueOf(value);
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return getSelectedRows();
    }

    /** "new" opens the bill; "refresh" queries again; "print" prints the selected rows with the op's template
     * and shows the print file's url; data operations run on the selected rows, then the list refreshes. */
    @Override
    protected OperationResult doOperation(String operateKey, String type, OperateOption option) {
        switch (type) {
            case "donothing":
                return null;
            case "refresh":
                refresh();
                return null;
            case "print":
                if (selectedRows.isEmpty()) {
                    throw new KDBizException("Select rows of the list before " + operateKey);
                }
                openUrl(standin.PrintService.print(meta.operation(operateKey).getString("template"),
                        java.util.Arrays.asList(selectedRows.getPrimaryKeyValues())));
                return null;
            case "new":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(entityId);
                bill.setStatus(OperationStatus.ADDNEW);
                showForm(bill);
                return null;
            default:
                if (selectedRows.isEmpty()) {
                    throw new KDBizException("Select rows of the list before " + operateKey);
                }
                DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                        EntityMetadataCache.getDataEntityType(entityId));
                OperationResult result = Operations.execute(operateKey, entityId, objects, option);
                refresh();
                return result;
        }
    }

    /** Sets up the filter container: its columns go to filterContainerInit, and their default values filter the list. */
    private void initFilterContainer() {
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : meta.list("filterColumns")) {
            columns.add(new FilterColumn(field));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
        for (FilterColumn column : columns) {
            if (!column.getDefaultValues().isEmpty()) {
                filterValues.put(column.getFilterField().getFieldName(), column.getDefaultValues());
            }
        }
        cacheFilterValues();
    }

    /** The filter container keeps its values in the page cache, as the platform's does. */
    private void cacheFilterValues() {
        if (filterValues.isEmpty()) {
            getPageCache().remove(FILTER_VALUES_CACHE);
        } else {
            getPageCache().put(FILTER_VALUES_CACHE,
                    new FilterContainerFilterValues(new LinkedHashMap<>(), new LinkedHashMap<>(filterValues)).serialize());
        }
    }

    // ---------------------------------------------------------------- the stand-in host's part


    /** A user's choice in the filter container: the field's values (none clears it); the list queries again. */
    public void setFilterValues(String field, Object... values) {
        if (values.length == 0) {
            filterValues.remove(field);
        } else {
            filterValues.put(field, new ArrayList<>(java.util.Arrays.asList(values)));
        }
        cacheFilterValues();
        refresh();
    }

    /** The rows the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** A user's selection of rows by pk; the last one gets the focus. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            DynamicObject row = find(pk);
            selectedRows.add(new ListSelectedRow(row.getPkValue()));
            focusRowPkId = row.getPkValue();
        }
    }

    private DynamicObject find(Object pk) {
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return row;
            }
        }
        throw new KDBizException("The list " + getBillFormId() + " shows no row with pk " + pk);
    }

    /** A user's click on a row's hyperlink: billListHyperLinkClick, then, unless cancelled, the row's bill opens. */
    public void clickHyperLink(Object pk, String fieldName) {
        DynamicObject row = find(pk);
        focusRowPkId = row.getPkValue();
        currentSelectedRowInfo = new ListSelectedRow(row.getPkValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(getControl("billlistap"), fieldName);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entityId);
            bill.setPkId(row.getPkValue());
            bill.setStatus(OperationStatus.EDIT);
            showForm(bill);
        }
    }

    /** The list's plug-ins hear the clicks on the list's toolbar items, as the platform registers them there. */
    @Override
    protected List<ItemClickListener> defaultItemListeners() {
        List<ItemClickListener> listeners = new ArrayList<>();
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof ItemClickListener) {
                listeners.add((ItemClickListener) plugin);
            }
        }
        return listeners;
    }

    /**
     * A user's pick in a lookup list: the rows go back to the opener as a ListSelectedRowCollection, and the
     * lookup closes. A list opened with the custom param "selectdata" (a selection list) returns the picked
     * pks as an Object[].
     */
    public void pick(Object... pks) {
        select(pks);
        boolean selectData = getFormShowParameter().getCustomParam("selectdata") != null;
        returnDataToParent(selectData ? getSelectedRows().getPrimaryKeyValues() : getSelectedRows());
        close();
    }
}
