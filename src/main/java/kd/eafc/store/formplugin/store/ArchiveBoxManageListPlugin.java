/*
 * Drives the archive box list over eafc_voucher_soft_box records. It shows or hides toolbar items
 * and columns from the page_source and FILTER_UNIQUE_ID_CACHE show parameters, narrows the query
 * in setFilter, and runs shelving, off-shelving, unbinding, deletion and printing for the selected
 * boxes. afterDoOperation checks box status and storage status, then either opens a modal form,
 * whose result returns through closedCallBack, or shows a confirm, whose answer returns through
 * confirmCallBack under the callback ids kept in the constants. After a bind, a successful
 * shelving, an off-shelving or an unbinding, applyUpdateTabCount flags the parent view and starts
 * its countdown so the parent can refresh its tab counts.
 */
package kd.eafc.store.formplugin.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.ext.form.control.CountDown;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.constant.store.OrganizationWayEnum;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.OpenCommonFormService;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.service.impl.OpenCommonFormServiceImpl;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.servicehelper.PaperDocLogSaveHelper;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * List plugin for the box list. It keeps no instance state of its own: each action reads the
 * current selection and reloads the boxes from the database.
 */
public class ArchiveBoxManageListPlugin extends AbstractCommonListPlugin {

    /**
     * The logger is obtained under the VoucherVolumeBoxServiceImpl class, so entries from this
     * plugin appear under that class's log name.
     */
    private static final Log logger = LogFactory.getLog(VoucherVolumeBoxServiceImpl.class);

    /**
     * Toolbar item key; it is registered for clicks but has no handling of its own in itemClick.
     */
    private static final String EAFC_ADDBOX = "eafc_addbox";

    private static final String EAFC_ONSHELF = "eafc_onshelf";

    /**
     * Serves both as a toolbar item key and as the confirm callback id that confirmCallBack
     * matches to run off-shelving.
     */
    private static final String EAFC_OFFSHELF = "eafc_offshelf";

    /**
     * Entity number of the shelf config that offShelfDo reloads and updates.
     */
    private static final String EAFC_SHELF_CONFIG = "eafc_shelf_config";

    /**
     * Entity number of the floor part config; offShelfDo loads it with the id of the box's shelf
     * location.
     */
    private static final String EAFC_FLOOR_PART_CONFIG = "eafc_floor_config_base";

    /**
     * Callback id passed with the unbind confirm in offBoxConfirm and matched in confirmCallBack.
     */
    private static final String UNBIND_BOX_CALLBACK = "UNBIND_BOX_CALLBACK";

    /**
     * Adds click listeners for the add, on-shelf and off-shelf items on top of those the base
     * class registers, so their clicks reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(EAFC_ADDBOX, EAFC_ONSHELF, EAFC_OFFSHELF);
    }

    /**
     * Sets visibility before data binding. Menu-driven visibility from FILTER_UNIQUE_ID_CACHE is
     * applied first, then the scan modes hide more items, and last, on tab eafc_tabpageap2,
     * columns are hidden according to the paper management mode of the menu entry's business.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("page_source");
        // The unique id is read from the show parameter of the form show parameter, not from the
        // page_source location; a missing value skips both menu-driven blocks.
        String uniqueId =  (String)this.getView().getFormShowParameter().getShowParameter().getCustomParam("FILTER_UNIQUE_ID_CACHE");
        if(StringUtils.isNotEmpty(uniqueId)){
            TidyMenuTreeCategoryDto enumByName = TidyMenuTreeCategoryHelper.getShelfOnOffEnumByName(uniqueId);
            Map<String, Set<String>> controlShowMap = enumByName.currentControlShow();
            // The map from currentControlShow is expected to hold both "retHide" and "retShow"
            // keys; each non-empty set is applied in one setVisible call.
            if(!controlShowMap.get("retHide").isEmpty()){
                this.getView().setVisible(false,controlShowMap.get("retHide").toArray(new String[0]));
            }
            if(!controlShowMap.get("retShow").isEmpty()){
                this.getView().setVisible(true,controlShowMap.get("retShow").toArray(new String[0]));
            }

        }
        // The scan-on mode hides the add, delete, refresh, close and off-shelf items and also its
        // own scan-on item. These calls run after the menu-driven ones, so they win where both
        // touch the same key.
        if ("eafc_scan_on".equals(customParam)) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("扫码上架", "ArchiveBoxManageListPlugin_0", "eafc-store", new Object[0])));
            this.getView().setVisible(false, new String[]{EAFC_ADDBOX, "tbldel",
                    "tblrefresh", "tblclose", EAFC_OFFSHELF,
                    "eafc_scan_on"});
        }
        else if ("eafc_scan_off".equals(customParam)) {
            // The scan-off mode hides the same fixed items, but hides the on-shelf item instead of
            // off-shelf, and leaves any scan-off item visible.
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("扫码下架", "ArchiveBoxManageListPlugin_1", "eafc-store", new Object[0])));
            this.getView().setVisible(false, new String[]{EAFC_ADDBOX, "tbldel",
                    "tblrefresh", "tblclose", EAFC_ONSHELF});
        }
        if(StringUtils.isNotEmpty(uniqueId)){
            // The menu entry is looked up again here; the tab key and business number come from
            // the same entry as the visibility sets above.
            TidyMenuTreeCategoryDto enumByName = TidyMenuTreeCategoryHelper.getShelfOnOffEnumByName(uniqueId);
            String tabKey = enumByName.getTabKey();
            if("eafc_tabpageap2".equals(tabKey)){
                String paperManageMode = CategoryManagerHelper.getPaperManageMode(enumByName.getBusNum());
                // Columns are changed on the list control's shown columns; setVisible(0) takes an
                // int flag rather than a boolean.
                BillList billList = (BillList) this.getView().getControl("billlistap");
                billList.getListFieldsControlColumns();
                List<IListColumn> columns = billList.getShowListColumns();
                for (IListColumn column:columns){
                    String fieldName = column.getListFieldKey();
                    // On this tab the shelf location number and name columns are hidden in every
                    // paper management mode.
                    if("eafc_shelf_location_obj.number".equals(fieldName) || "eafc_shelf_location_obj.name".equals(fieldName)){
                        column.setVisible(0);
                    }
                    // Mode VAR_1 additionally hides the bill count column; mode VAR_2 hides the
                    // book and volume columns. Any other mode hides only the shelf location
                    // columns.
                    if(EafcCategoryEditConstant.PaperManageMode.VAR_1.getValue().equals(paperManageMode) && "eafc_billcount".equals(fieldName)){
                        column.setVisible(0);
                    }
                    if(EafcCategoryEditConstant.PaperManageMode.VAR_2.getValue().equals(paperManageMode)){
                        if("eafc_book".equals(fieldName) || "eafc_volume".equals(fieldName)){
                            column.setVisible(0);
                        }
                    }
                }
            }
        }

    }

    /**
     * When the list is opened with page_source eafc_scan_onshelfs, both the show parameter caption
     * and the form config caption are set to empty, so the page shows no title.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (formShowParameter != null) {
            Object customParam = formShowParameter.getCustomParam("page_source");
            if ("eafc_scan_onshelfs".equals(customParam)) {
                formShowParameter.setCaption("");
                formShowParameter.getFormConfig().setCaption(new LocaleString(""));
            }
        }
    }

    /**
     * Adds nothing beyond the base class.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * After binding, marks the bind as done in this view's page cache under
     * FORM_IS_AFTER_BIND_CACHE, with the string "true", and triggers the parent's tab count
     * refresh.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billlistap = (BillList) getView().getControl("billlistap");
        this.getView().getPageCache().put("FORM_IS_AFTER_BIND_CACHE", Boolean.TRUE.toString());
        billlistap.getQueryFilterParameter();

        Toolbar control = (Toolbar) this.getControl("toolbarap");
        List<Control> items = control.getItems();
        // The toolbar item keys are collected into itemKeys, and nothing later in this method
        // reads the list.
        List<String> itemKeys = items.stream().map(item -> item.getKey()).collect(Collectors.toList());
        this.applyUpdateTabCount();
    }

    /**
     * Routes finished operations by key. Unbinding and off-shelving only validate here and ask for
     * confirmation; the real work runs in confirmCallBack. Shelving opens the on-shelves form, and
     * the two scan keys open the scan form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if ("eafc_unbind_box".equals(optKey)) {
            offBoxConfirm();
        } else if ("eafc_shelve".equals(optKey)) {
            this.onShelf();
        } else if ("eafc_off_shelf".equals(optKey)) {
            // Off-shelving checks run in order and stop at the first failure. First, every
            // selected box must be shelved. Next, no box may itself be checked out. Next, no box
            // may hold a checked-out file. Only then is the confirm shown.
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            List<Object> offBoxIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Box status VAR_1 marks a shelved box, so finding any selected box with another
            // status blocks off-shelving.
            if (ORM.create().exists("eafc_voucher_soft_box", new QFilter("id", "in", offBoxIds)
                    .and("eafc_box_status", "!=", EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()).toArray())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择已上架数据", "ArchiveBoxManageListPlugin_2", "eafc-store", new Object[0]));
                return;
            }
            // Storage status VAR_2 is the checked-out state that all the checkout checks in this
            // class test for.
            if (ORM.create().exists("eafc_voucher_soft_box", new QFilter("id", "in", offBoxIds)
                .and("fpy_storage_status", "=", EafcVoucherSoftBoxConstant.StorageStatus.VAR_2.getValue()).toArray())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("存在已出库的数据，不允许下架", "ArchiveBoxManageListPlugin_3", "eafc-store", new Object[0]));
                return;
            }
            List<Object> storageBoxNums = getStorageFiles(offBoxIds.toArray());
            if (!storageBoxNums.isEmpty()) {
                // Joining a single string leaves the list's own toString, so the detail text reads
                // like "[B001, B002]".
                String boxNumberStr = String.join(",",storageBoxNums.toString());
                this.getView().showMessage(ResManager.loadKDString("盒内存在已出库文件,请检查以下盒号", "ArchiveBoxManageListPlugin_4", "eafc-store", new Object[0]), boxNumberStr, MessageTypes.Default);
                return;
            }
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(EAFC_OFFSHELF, this);
            // The selected row count fills the %s placeholder; for example, 3 selected boxes put 3
            // into the prompt.
            String confirmContent = String.format(ResManager.loadKDString("下架选中的%s条记录无法恢复，确认下架该记录？", "ArchiveBoxManageListPlugin_5", "eafc-store", new Object[0]), selectedRows.size());
            this.getView().showConfirm(confirmContent, MessageBoxOptions.OKCancel, callBackListener);
        } else if("eafc_scan_on".equals(optKey) || "eafc_scan_off".equals(optKey)){
            this.scanOnOffShelf(optKey);
        }

    }

    /**
     * Handles toolbar clicks that need no operation. The two print keys choose the print template
     * for cover or spine, and close shuts the parent view and pushes that action to it.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case "eafc_print_box_cover":
                this.printBox("eafc_voucher_soft_box_prt");
                break;

            case "eafc_print_box_ridge":
                this.printBox("eafc_voucher_ridge_box_prt");
                break;

            case "tblclose":
                // The list is shown inside a parent, so closing goes to the parent view;
                // sendFormAction then delivers the parent's pending actions to the client.
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case EAFC_ADDBOX: {
                break;

            }
            default: {
                break;
            }
        }
    }

    // 把快速过滤条件传入
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The "filter" custom parameter holds a serialized FilterContainerFilterValues. Its fast
        // and other filter values seed the default values of the common filter columns, and
        // nothing is seeded when either part is null.
        super.filterContainerInit(args);
        Object filter = this.getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null) {
            FilterContainerFilterValues ffvOld = FilterContainerFilterValues
                .deSerialize(filter.toString());
            if (ffvOld.getFastFilterValues() == null || ffvOld.getOtherFilterValues() == null) {
                return;
            }
            ControlFilters controlFilters = new ControlFilters(
                ffvOld.getFastFilterValues(), ffvOld.getOtherFilterValues());
            List<FilterColumn> filterColumns = args.getCommonFilterColumns();
            for (int i = 0; i < filterColumns.size(); i++) {
                FilterColumn filterColumn = filterColumns.get(i);
                String name = filterColumn.getFilterField().getFieldName();
                // When a column has no values under its own name, a name with the eafc_ prefix is
                // looked up without it, and an org name without the prefix is looked up with it.
                // For example, "eafc_org.id" falls back to "org.id", and "org.id" falls back to
                // "eafc_org.id".
                List<Object> list = controlFilters.getFilter(name);
                if (list == null || list.isEmpty()) {
                    if (StringUtils.contains(name, "eafc_org")) {
                        list = controlFilters.getFilter(name.replaceAll("^eafc_", ""));
                    } else if (!StringUtils.contains(name, "eafc_org") && StringUtils.contains(name, "org")) {
                        list = controlFilters.getFilter("eafc_" + name);
                    }
                }
                // A null result leaves the column's defaults unchanged; an empty list found under
                // the exact name is still set as the defaults.
                if (list != null) {
                    filterColumn.setDefaultValues(list);
                }
            }
        }
    }

    /**
     * 设置列表过滤条件
     *
     * @param e
     */
    public void setFilter(SetFilterEvent e) {
        // Adds query filters only when the list was opened with CUS_TYPE equal to the BoxOnOffForm
        // name. It then appends the menu entry's filters, plus a business type filter on the
        // PZ_TAB2 and PZ_TAB3 entries.
        IListView listView = (IListView) this.getView();
        String cusType = (String)this.getView().getFormShowParameter().getCustomParam("CUS_TYPE");
        if(BillTypeEnum.BoxOnOffForm.getName().equals(cusType)){
            String uniqueId =  (String)this.getView().getFormShowParameter().getShowParameter().getCustomParam("FILTER_UNIQUE_ID_CACHE");
            TidyMenuTreeCategoryDto enumByName = TidyMenuTreeCategoryHelper.getShelfOnOffEnumByName(uniqueId);
            List<QFilter> customQfilters = e.getCustomQFilters();
            //集成菜单过滤条件
            QFilter[] enumFilters = enumByName.getQfilter();
            //业务类型
            QFilter voucherFilter = null;
            // On the two PZ tabs, PZ boxes are always listed, and FP, HD and DY boxes are listed
            // only where their category is not set to be boxed alone. For example, if FP is alone
            // and HD and DY are not, the filter is eafc_business.number in [PZ, HD, DY].
            if("PZ_TAB2".equals(enumByName.getName()) || "PZ_TAB3".equals(enumByName.getName())){
                CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
                CategoryScheme categoryScheme = managerHelper.defaultScheme();
                // Each category is found through the first business id returned for its number
                // under the default category scheme; the result is cast to Long.
                DynamicObject categoryFpObj = categoryScheme.getCategoryDyObjByBusId((Long)VolumeUtil.getBusinessIdByNumber("FP").get(0));
                boolean isFpAloneBox = categoryFpObj.getBoolean("eafc_is_alone_box");
                List<String> showBusinessTypes = new ArrayList<>(4);
                showBusinessTypes.add("PZ");
                if(!isFpAloneBox){
                    showBusinessTypes.add("FP");
                }
                DynamicObject categoryHdObj = categoryScheme.getCategoryDyObjByBusId((Long)VolumeUtil.getBusinessIdByNumber("HD").get(0));
                boolean isHdAloneBox = categoryHdObj.getBoolean("eafc_is_alone_box");
                if(!isHdAloneBox){
                    showBusinessTypes.add("HD");
                }
                DynamicObject categoryDyObj = categoryScheme.getCategoryDyObjByBusId((Long)VolumeUtil.getBusinessIdByNumber("DY").get(0));
                boolean isDyAloneBox = categoryDyObj.getBoolean("eafc_is_alone_box");
                if(!isDyAloneBox){
                    showBusinessTypes.add("DY");
                }

                voucherFilter = new QFilter("eafc_business.number", "in", showBusinessTypes);
                customQfilters.add(voucherFilter);
            }

            // The menu entry's own filters are added in all cases, after the business type filter
            // when there is one.
            customQfilters.addAll(Arrays.asList(enumFilters));
        }
    }



    /**
     * Runs the confirmed action. Off-shelving with Yes processes the current selection, then
     * refreshes the list and the tab counts so the new statuses show. Unbinding with Yes runs
     * unbindBox, which refreshes on its own. Any other answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        int value = evt.getResult().getValue();

        switch (callBackId) {
            case EAFC_OFFSHELF:
                if (value == MessageBoxResult.Yes.getValue()) {
                    this.offshelf();
                    this.getView().invokeOperation("refresh");
                    this.applyUpdateTabCount();
                }
                break;
            case UNBIND_BOX_CALLBACK:
                if(value == MessageBoxResult.Yes.getValue()){
                    this.unbindBox();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The scan form and the on-shelves form both return under eafc_onshelves_callback. A success
     * toast and a tab count refresh follow only when the returned data is the string
     * "eafc_onshelves", but the list is refreshed whenever that form closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("eafc_onshelves_callback".equalsIgnoreCase(e.getActionId())) {
            if(e.getReturnData() != null && "eafc_onshelves".equals(e.getReturnData().toString())){
                this.getView().showSuccessNotification(ResManager.loadKDString("上架成功", "ArchiveBoxManageListPlugin_6", "eafc-store", new Object[0]));
                this.applyUpdateTabCount();
            }
            this.getView().invokeOperation("refresh");
        } else if ("eafc_archer_box_info_callback".equalsIgnoreCase(e.getActionId())) {
            if(e.getReturnData() != null){
                this.getView().showSuccessNotification(ResManager.loadKDString("解绑成功", "ArchiveBoxManageListPlugin_7", "eafc-store", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * The default hyperlink handling is cancelled for every field. The shelf location name opens
     * the location form if the focused box has a location. The box number opens the box info form,
     * and any other linked field gets a failure message.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs arg) {
        arg.setCancel(true);
        if (StringUtils.equals(arg.getFieldName(), "eafc_shelf_location_obj_name")) {
            Object focusPkValue = this.getFocusRowPkId();
            DynamicObject eafcArchiveBox =
                BusinessDataServiceHelper.loadSingle(focusPkValue, "eafc_voucher_soft_box");
            DynamicObject eafcShelfLocationObj =
                eafcArchiveBox.getDynamicObject("eafc_shelf_location_obj");
            if (eafcShelfLocationObj == null) {
                return;
            }
            OpenCommonFormService openCommonFormService = new OpenCommonFormServiceImpl();
            openCommonFormService.openShelfLocationForm(this, eafcArchiveBox);
        } else if (StringUtils.equals(arg.getFieldName(), "eafc_box_num")) {
            Object focusPkValue = this.getFocusRowPkId();
            DynamicObject eafcArchiveBox =
                BusinessDataServiceHelper.loadSingle(focusPkValue, "eafc_voucher_soft_box");
            if (eafcArchiveBox == null) {
                return;
            }
            OpenCommonFormService openCommonFormService = new OpenCommonFormServiceImpl();
            openCommonFormService.openArchiveBoxInfoForm(this, eafcArchiveBox);
        } else {
            this.getView().showMessage(ResManager.loadKDString("数据原因,跳转失败!", "ArchiveBoxManageListPlugin_8", "eafc-store", new Object[0]));
        }

    }

    /**
     * 删除盒子前要确认盒子没有上架
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only delete is checked. Deletion is cancelled while any selected box is shelved, listing
        // those box numbers comma-joined, for example "B01,B03". It is then cancelled while any
        // box has a positive eafc_book count, for example "2". Empty or "0" counts pass.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            DynamicObject[] boxes =
                BusinessDataServiceHelper.load(listSelectedData.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));

            String filteredStatusStr = Arrays.stream(boxes)
                .filter(
                    item -> EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(item.get("eafc_box_status")))
                .map(item -> item.getString("eafc_box_num"))
                .collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(filteredStatusStr)) {
                args.setCancel(true);
                this.getView()
                    .showTipNotification(ResManager.loadKDString("盒号为：", "ArchiveBoxManageListPlugin_9", "eafc-store", new Object[0])
                        + filteredStatusStr + ResManager.loadKDString("的盒子已上架，不支持已上架的盒子删除", "ArchiveBoxManageListPlugin_10", "eafc-store", new Object[0]));
                return;
            }

            String filteredBookNumStr = Arrays.stream(boxes)
                    .filter(item -> StringUtils.isNotEmpty(item.getString("eafc_book")) && Integer.parseInt(item.getString("eafc_book"))>0)
                    .map(item -> item.getString("eafc_box_num"))
                    .collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(filteredBookNumStr)) {
                args.setCancel(true);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("盒号为：", "ArchiveBoxManageListPlugin_9", "eafc-store", new Object[0])
                                + filteredBookNumStr + ResManager.loadKDString("存在绑定的案卷，不支持删除", "ArchiveBoxManageListPlugin_11", "eafc-store", new Object[0]));
                return;

            }
        }

    }

    /**
     * 解绑盒子
     */
    private void offBoxConfirm() {
        // Validation before unbinding. An empty selection returns silently, and a box that is
        // checked out or holds checked-out files shows their numbers. Otherwise a Yes/No confirm
        // names the selected count; for example, 3 boxes give 3 in the text.
        Object[] boxPkValues = this.getSelectedRows().getPrimaryKeyValues();
        if (boxPkValues == null || boxPkValues.length == 0)
            return;
        // 判断是否已经出库
        List<Object> storageBoxNums = getStorageFiles(boxPkValues);
        if (!storageBoxNums.isEmpty()) {
            String boxNumberStr = String.join(",",storageBoxNums.toString());
            this.getView().showMessage(ResManager.loadKDString("存在已出库的盒子或文件,请检查以下盒内文件或盒子是否出库，盒号如下", "ArchiveBoxManageListPlugin_12", "eafc-store", new Object[0]),
                    boxNumberStr, MessageTypes.Default);
            return;
        }

        ConfirmCallBackListener confirmCallBack =
            new ConfirmCallBackListener(UNBIND_BOX_CALLBACK, this);
        this.getView()
            .showConfirm(ResManager.loadKDString("已选择", "ArchiveBoxManageListPlugin_13", "eafc-store", new Object[0]) + boxPkValues.length
                    + ResManager.loadKDString("个档案盒，解绑后档案盒会自动删除,是否继续执行？", "ArchiveBoxManageListPlugin_14", "eafc-store", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBack);
    }

    /**
     * 获取已经经过出库的盒子或文件
     * @param boxPkValues
     * @return
     */
    private  List<Object> getStorageFiles(Object[] boxPkValues){
        // Collects box numbers, one box at a time: a number is added when the box itself is
        // checked out and added again when any of its files in eafc_bill_box is checked out. A box
        // matching both appears twice. Null keys and boxes that no longer load are skipped, and an
        // empty or null input returns an empty list.
        List<Object> matchedBoxes = new ArrayList<>();
        if (boxPkValues == null || boxPkValues.length == 0) {
            return matchedBoxes;
        }
        String targetStatus = EafcVoucherSoftBoxConstant.StorageStatus.VAR_2.getValue();
        for (Object boxPkValue:boxPkValues) {
            // 校验盒子本身是否已出库
            if (boxPkValue != null) {
                DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxPkValue,
                        "eafc_voucher_soft_box");
                if(boxObj != null){
                    String status = boxObj.getString("fpy_storage_status");
                    if(targetStatus.equals(status)){
                        matchedBoxes.add(boxObj.getString("eafc_box_num"));
                    }
                    // 批量查询盒内文件
                    QFilter qFilter = new QFilter("eafc_boxid", "=", boxPkValue);
                    // Only the bill ids are loaded from the relation rows; the matching base bills
                    // are then loaded in one call per box.
                    DynamicObject[] billBox = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_billid", qFilter.toArray());
                    if(billBox.length>0){
                        List<Long> billIds = Arrays.stream(billBox)
                                .map(relation -> relation.getLong("eafc_billid"))
                                .collect(Collectors.toList());
                        // 校验盒子内文件是否有已出库的
                        DynamicObject[] baseBills = BusinessDataServiceHelper.load(billIds.toArray(),
                                EntityMetadataCache.getDataEntityType("eafc_base_bill"));
                        List<DynamicObject> storedOutBills = Arrays.stream(baseBills)
                                .filter(item -> item.getString("fpy_storage_status").equals(targetStatus))
                                .collect(Collectors.toList());
                        if (!storedOutBills.isEmpty()) {
                            matchedBoxes.add(boxObj.getString("eafc_box_num"));
                        }
                    }
                }
            }
        }
        return matchedBoxes;
    }

    /**
     * 解绑盒号
     */
    private void unbindBox() {
        // Reads the selection again when the confirm is answered, then blocks on checked-out or
        // shelved boxes. Inside one transaction it clears box links on volumes, base bills,
        // invoices and vouchers, logs the unbind, removes relations and cached box numbers, and
        // deletes the boxes themselves.
        Object[] boxPrimaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        if (boxPrimaryKeyValues == null || boxPrimaryKeyValues.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要解绑的数据", "ArchiveBoxManageListPlugin_15", "eafc-store", new Object[0]));
            return;
        }
        // 判断是否已经出库
        if (ORM.create().exists("eafc_voucher_soft_box",
            new QFilter("id", "in", Arrays.asList(boxPrimaryKeyValues))
                .and("fpy_storage_status", "=", EafcVoucherSoftBoxConstant.StorageStatus.VAR_2.getValue()).toArray())) {
            this.getView().showTipNotification(
                ResManager.loadKDString("存在已出库的数据，不允许解绑", "ArchiveBoxManageListPlugin_16", "eafc-store", new Object[0]));
            return;
        }
        // A box on a shelf must be taken off it first, as for delete.
        if (ORM.create().exists("eafc_voucher_soft_box",
            new QFilter("id", "in", Arrays.asList(boxPrimaryKeyValues))
                .and("eafc_box_status", "=", EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()).toArray())) {
            this.getView().showTipNotification(
                ResManager.loadKDString("存在已上架的数据，不允许解绑", "ArchiveBoxManageListPlugin_22", "eafc-store", new Object[0]));
            return;
        }
        // idFilter selects the boxes by primary key, while boxIdFilter selects volumes and
        // documents through their eafc_box reference to those boxes.
        QFilter idFilter = new QFilter("id", "in", boxPrimaryKeyValues);
        QFilter boxIdFilter = new QFilter("eafc_box", "in", boxPrimaryKeyValues);
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume",
                "eafc_box, eafc_boxnumber, eafc_boxwidth, eafc_boxcapacity, modifytime, fpy_box_user, fpy_box_date, fpy_box_serial,eafc_eafc_volume,eafc_volume_name,eafc_box_serialno", boxIdFilter.toArray());

        // TX.required joins a running transaction or starts one. Any Throwable below marks it for
        // rollback, so all saves and deletes in the block take effect together or not at all.
        TXHandle tx = TX.required();
        try {
            if (volumes != null && volumes.length > 0) {
                // 按档案盒id分组
                Map<Object, List<DynamicObject>> boxId2VolumeListMap = Arrays.stream(volumes)
                        .collect(Collectors.groupingBy(item -> item.get("eafc_box")));


                // Volumes are grouped by box before the loop below resets eafc_box to 0; grouping
                // afterwards would put every volume under 0 and the log could not match them to
                // their boxes.
                batchSavePaperDocLog(boxPrimaryKeyValues, boxId2VolumeListMap);

                for (DynamicObject volume:volumes) {
                    if (volume != null) {
                        // 卷与整理解除绑定关系,清空盒子号，
                        volume.set("eafc_box", 0L);
                        volume.set("eafc_boxnumber", "");
                        volume.set("eafc_boxwidth","");
                        volume.set("eafc_boxcapacity", "");
                        volume.set("modifytime", new Date());
                        volume.set("fpy_box_user",null);
                        volume.set("fpy_box_date",null);
                        // Both serial fields are reset to 0 and user and date to null, so a volume
                        // shows no boxing data until it is put in a box again.
                        volume.set("fpy_box_serial",0);
                        volume.set("eafc_box_serialno",0);
                    }
                }
                SaveServiceHelper.save(volumes);
            }
            // 没有案卷时，按盒内文件记录日志
            if (Objects.isNull(volumes)  || volumes.length == 0){
                // When no volume points at the boxes, the log uses the base bills reached through
                // eafc_bill_box. This must run before unbindBoxFile deletes those relation rows.
                Map<Object, List<DynamicObject>> boxId2BaseBillListMap = this.getBoxId2BaseBillListMap(boxPrimaryKeyValues);
                this.batchSavePaperDocLog(boxPrimaryKeyValues, boxId2BaseBillListMap);
            }

            // 删除卷档关系
            unbindBoxFile(boxPrimaryKeyValues);

            // unbindBoxFile has already deleted the relations at this point. existsBillBoxRelation
            // inside unbindBills therefore sees only links to boxes outside this selection.
            List<Object> baseBillPkValues =  QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", boxIdFilter.toArray(), null, -1);

            if (!baseBillPkValues.isEmpty()){
                DynamicObject[]  baseBillObjs =  BusinessDataServiceHelper.load(baseBillPkValues.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
                if(baseBillObjs != null && baseBillObjs.length>0){
                    this.unbindBills(baseBillObjs);
                    SaveServiceHelper.saveOperate("eafc_base_bill", baseBillObjs, OperateOption.create());
                }
            }

            // Invoices are handled like base bills, with their own entity passed to saveOperate.
            List<Object> invoiceBillPkValues =  QueryServiceHelper.queryPrimaryKeys("eafc_invoice", boxIdFilter.toArray(), null, -1);

            if (invoiceBillPkValues != null && !invoiceBillPkValues.isEmpty()){
                DynamicObject[] invoiceBillObjs =  BusinessDataServiceHelper.load(invoiceBillPkValues.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));
                if(invoiceBillObjs != null && invoiceBillObjs.length>0){
                    this.unbindBills(invoiceBillObjs);
                    SaveServiceHelper.saveOperate("eafc_invoice", invoiceBillObjs, OperateOption.create());
                }
            }

            // Vouchers are cleared the same way but written with a plain save instead of a save
            // operation.
            List<Object> voucherPkValues = QueryServiceHelper.queryPrimaryKeys("eafc_voucher", boxIdFilter.toArray(), null, -1);
            if (!voucherPkValues.isEmpty()) {
                DynamicObject[] voucherObjs = BusinessDataServiceHelper.load(voucherPkValues.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher"));
                this.unbindBills(voucherObjs);
                SaveServiceHelper.save(voucherObjs);
            }

            // 删除已生成的盒编码缓存
            ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
            // Cached box numbers are dropped by key parsed as long from its text; a key that does
            // not parse throws inside the try and rolls everything back.
            metaGen.removeArchiveBoxNums(Arrays.stream(boxPrimaryKeyValues).map(item -> Long.parseLong(item.toString())).collect(Collectors.toList()));

            // The boxes are deleted last because the log and relation steps above still load them
            // by id.
            DeleteServiceHelper.delete("eafc_voucher_soft_box", idFilter.toArray());

        } catch (Throwable e) {
            // On failure the error is logged, the message is shown, and the method returns before
            // the refresh and success notice.
            tx.markRollback();
            logger.error("解绑盒号失败，解绑对象的id为{}，报错信息{}", boxPrimaryKeyValues, e);
            this.getView().showErrorNotification(ResManager.loadKDString("解绑盒号失败,", "ArchiveBoxManageListPlugin_17", "eafc-store", new Object[0]) + e.getMessage());
            return;
        } finally {
            tx.close();
        }
        // 解绑成功刷新页面
        this.getView().invokeOperation("refresh");
        this.applyUpdateTabCount();
        this.getView().showSuccessNotification(ResManager.loadKDString("解绑盒号成功", "ArchiveBoxManageListPlugin_18", "eafc-store", new Object[0]));
    }

    /**
     * 获取案卷盒id与案卷关系Map
     * @param boxPrimaryKeyValues
     * @return
     */
    private Map<Object, List<DynamicObject>> getBoxId2BaseBillListMap(Object[] boxPrimaryKeyValues){
        // Maps each box id to its base bills through eafc_bill_box. For example, rows (box1,b10),
        // (box1,b11) and (box2,b12) give {box1:[b10,b11], box2:[b12]}. Bill ids that load no
        // record are skipped, and an empty map is returned when there are no relations or no
        // bills.
        List<QFilter> qFilterList = Lists.newArrayListWithCapacity(1);
        qFilterList.add(new QFilter("eafc_boxid", "in", boxPrimaryKeyValues));
        DynamicObjectCollection box2BillDynArray = QueryServiceHelper.query("eafc_bill_box",
                "eafc_billid,eafc_boxid",
                qFilterList.toArray(new QFilter[0]));
        if (Objects.isNull(box2BillDynArray) || box2BillDynArray.size() == 0){
            return Collections.emptyMap();
        }
        Map<Object, List<Long>> boxId2BillIdListMap = box2BillDynArray.stream()
                .collect(Collectors.groupingBy(
                        item -> item.get("eafc_boxid"),
                        Collectors.mapping(item -> item.getLong("eafc_billid"), Collectors.toList())));

        DynamicObject[] billDynArray = BusinessDataServiceHelper.load(boxId2BillIdListMap.values().stream()
                .flatMap(Collection::stream)
                .toArray(Object[]::new), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (Objects.isNull(billDynArray) || billDynArray.length == 0){
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> id2BillDynMap = Arrays.stream(billDynArray)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), Function.identity()));
        // Keys are the eafc_boxid values as queried; batchSavePaperDocLog looks them up with each
        // box's primary key, so both must be of the same type.
        Map<Object, List<DynamicObject>> map = Maps.newLinkedHashMapWithExpectedSize(boxId2BillIdListMap.size());
        for (Map.Entry<Object, List<Long>> entry : boxId2BillIdListMap.entrySet()) {
            Object boxId = entry.getKey();
            List<Long> value = entry.getValue();
            List<DynamicObject> dynamicObjectList = map.computeIfAbsent(boxId, o -> Lists.newArrayListWithCapacity(value.size()));
            for (Long id : value) {
                DynamicObject dynamicObject = id2BillDynMap.get(id);
                if (Objects.isNull(dynamicObject)){
                    continue;
                }
                dynamicObjectList.add(dynamicObject);
            }
        }
        return map;
    }

    /**
     * 删除卷档关系
     * @param boxPrimaryArray
     */
    private void unbindBoxFile(Object[] boxPrimaryArray){
        // Removes the eafc_bill_box rows for boxes that still load, then marks each affected base
        // bill with box status VAR_1 when no relation to any box is left. syncBaseBillData writes
        // these bills.
        DynamicObject[] boxObjs = BusinessDataServiceHelper.load(boxPrimaryArray,
                EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
        List<Long> deleteBoxId = new ArrayList<Long>();
        for (DynamicObject boxObj:boxObjs) {
            if(boxObj != null){
                deleteBoxId.add(boxObj.getLong("id"));
            }
        }
        QFilter qFilter = new QFilter("eafc_boxid", "in", deleteBoxId);
        DynamicObject[] rels = BusinessDataServiceHelper.load("eafc_bill_box", "id,eafc_billid", qFilter.toArray());
        List<Long> fileIds = new ArrayList<Long>(rels.length);
        for (DynamicObject rel:rels){
            fileIds.add(Long.valueOf(rel.getLong("eafc_billid")));
        }

        // The relations are deleted before the status check, so a bill is marked unboxed only when
        // it is not linked to any other box.
        DeleteServiceHelper.delete("eafc_bill_box", qFilter.toArray());
        // 更新案卷状态
        DynamicObject[] baseBills = BusinessDataServiceHelper.load(fileIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        for (DynamicObject baseBill: baseBills){
            if (!this.existsBillBoxRelation(baseBill)){
                baseBill.set("eafc_box_status", EafcBaseBillConstant.BoxStatus.VAR_1.getValue());
            }
        }
        VolumeUtil.syncBaseBillData(baseBills);
    }

    /**
     * 批量保存纸质档案日志
     * @param boxPrimaryArray
     * @param boxId2BaseBillListMap
     */
    private void batchSavePaperDocLog(Object[] boxPrimaryArray, Map<Object, List<DynamicObject>> boxId2BaseBillListMap){
        // Writes one UNBIND_BOX_NUMBER log batch per box that has documents in the map; boxes
        // without an entry, or with an empty list, get no log, and an empty map returns at once.
        if (MapUtils.isEmpty(boxId2BaseBillListMap)){
            return;
        }
        // 保存日志
        DynamicObject[] boxDynArray = BusinessDataServiceHelper.load(boxPrimaryArray, EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
        for (DynamicObject boxDyn : boxDynArray) {
            Object boxId = boxDyn.getPkValue();
            List<DynamicObject> baseBillList = boxId2BaseBillListMap.get(boxId);
            if (CollectionUtils.isNotEmpty(baseBillList)){
                PaperDocLogSaveHelper.batchSaveLog(boxDyn, OrganizationWayEnum.UNBIND_BOX_NUMBER,
                        baseBillList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 解绑单据与档案盒
     *
     * @param billObjs
     */
    private void unbindBills(DynamicObject[] billObjs) {
        // Clears box number, shelf location and boxing user, date and serial on each record in
        // memory only; callers save the array afterwards.
        if (billObjs == null || billObjs.length == 0)
            return;
        for (DynamicObject billObj:billObjs){
            if(billObj != null){
                // 卷与整理解除绑定关系,清空盒子号，
                billObj.set("eafc_box", 0L);
                billObj.set("eafc_box_no", "");
                // Status "1" is set only when no box relation is left, as unbindBoxFile does; a
                // bill still in another box stays boxed.
                if (!this.existsBillBoxRelation(billObj)) {
                    billObj.set("eafc_box_status",EafcBaseBillConstant.BoxStatus.VAR_1.getValue());
                }
                // The modify time is set to the current time on every cleared record.
                billObj.set("modifytime", new Date());
                billObj.set("eafc_shelf_location_obj", null);
                billObj.set("fpy_box_user",null);
                billObj.set("fpy_box_date",null);
                billObj.set("fpy_box_serial",0);
            }
        }
    }

    /**
     * Runs one exists query per bill; the bill's id must be set on the record passed in.
     */
    private Boolean existsBillBoxRelation(DynamicObject bill){
        QFilter qFilter = new QFilter("eafc_billid", "=", bill.getLong("id"));
        return QueryServiceHelper.exists("eafc_bill_box", qFilter.toArray());
    }

    /**
     * 打印档案盒信息
     *
     */
    private void printBox(String printFormId) {
        // Prints all selected boxes in one job with the template found by the given form number,
        // then opens the generated PDF URL in the browser; an empty selection only shows a tip.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ArchiveBoxManageListPlugin_19", "eafc-store", new Object[0]));
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        PrintJob printJob = new PrintJob(this.getView().getPageId(), "eafc_voucher_soft_box");
        printJob.setBillIds(Arrays.asList(primaryKeyValues));
        printJob.setTemplateId(MetadataDao.getIdByNumber(printFormId, MetaCategory.Form));
        String pdfUrl = PrintServiceHelper.createPdfUrl(Collections.singletonList(printJob));
        this.getView().openUrl(pdfUrl);

    }

    /**
     * 扫码上下架
     *
     * @param key
     */
    private void scanOnOffShelf(String key) {
        // Opens the scan form modally at 1366 by 768 in add-new status, passing the operation key
        // as "source". Its close goes through eafc_onshelves_callback, the same id used by the
        // on-shelves form.
        FormShowParameter scanParameter = new FormShowParameter();
        scanParameter.setFormId("eafc_scan_onshelfs");
        scanParameter.getOpenStyle().setShowType(ShowType.Modal);
        scanParameter.setStatus(OperationStatus.ADDNEW);
        scanParameter.setCloseCallBack(new CloseCallBack(this, "eafc_onshelves_callback"));
        StyleCss scanCss = new StyleCss();
        scanCss.setHeight("768");
        scanCss.setWidth("1366");
        scanParameter.getOpenStyle().setInlineStyleCss(scanCss);
        scanParameter.setCustomParam("source",key);
        this.getView().showForm(scanParameter);
    }

    /**
     * 上架盒子
     */
    private void onShelf() {
        // Checks the selection in order: it must be non-empty, contain no shelved box, contain no
        // checked-out box, belong to one archive org, and hold no checked-out files. It then opens
        // fpy_store_onshelves with the box ids and org id.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Object> boxIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        if(boxIds.isEmpty()){
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择未上架的数据", "ArchiveBoxManageListPlugin_20", "eafc-store", new Object[0]));
            return;
        }
        if (ORM.create().exists("eafc_voucher_soft_box", new QFilter("id", "in", boxIds)
            .and("eafc_box_status", "=", EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()).toArray())) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择未上架的数据", "ArchiveBoxManageListPlugin_20", "eafc-store", new Object[0]));
            return;
        }
        if (ORM.create().exists("eafc_voucher_soft_box", new QFilter("id", "in", boxIds)
            .and("fpy_storage_status", "=", EafcVoucherSoftBoxConstant.StorageStatus.VAR_2.getValue()).toArray())) {
            this.getView().showTipNotification(
                ResManager.loadKDString("存在已出库的盒子，不允许上架", "ArchiveBoxManageListPlugin_21", "eafc-store", new Object[0]));
            return;
        }
        // 校验组织是否是同一组织
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
            .load("eafc_voucher_soft_box", "eafc_arcorg.id",
                new QFilter("id", "in", boxIds).toArray());
        // The first box seeds the set and any later box with a different org stops the check. For
        // example, orgs 10, 10, 20 fail at the third box.
        Set<Long> arcOrgIds = new HashSet<>();
        for (DynamicObject  dynamicObject:dynamicObjects){
            if(arcOrgIds.size() == 0){
                arcOrgIds.add(dynamicObject.getLong("eafc_arcorg.id"));
            }else if(!arcOrgIds.contains(dynamicObject.getLong("eafc_arcorg.id"))){
                this.getView().showTipNotification("请选择同一组织下的数据");
                return;
            }
        }
        // The checks above leave at most one org id, which is handed to the on-shelves form.
        Long arcorgId = arcOrgIds.stream().findFirst().orElse(null);
        List<Object> storageBoxNums = getStorageFiles(boxIds.toArray());
        if (!storageBoxNums.isEmpty()) {
            String boxNumberStr = String.join(",",storageBoxNums.toString());
            this.getView().showMessage(ResManager.loadKDString("盒内存在已出库文件,请检查以下盒号", "ArchiveBoxManageListPlugin_4", "eafc-store", new Object[0]),
                    boxNumberStr, MessageTypes.Default);
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpy_store_onshelves");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParam("eafc_archive_box_id", boxIds);
        formShowParameter.setCustomParam("eafc_arcorg.id", arcorgId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eafc_onshelves_callback"));
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("768");
        styleCss.setWidth("1366");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 下架选中的档案盒
     *
     */
    private void offshelf() {
        // Boxes are taken off one at a time; each offShelfDo call saves its own changes, and no
        // transaction is opened here.
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        List<Object> offBoxIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        for (Object eafcArchiveBoxId : offBoxIds) {
            offShelfDo(eafcArchiveBoxId);
        }
    }


    /**
     * Takes one box off its shelf location: frees one place on the floor part and on the shelf,
     * removes the box from both entry lists, clears the box's location and marks it unshelved,
     * then clears locations on its volumes, bills, invoices and relation rows and logs OFF_SHELF.
     */
    private static void offShelfDo(Object eafcArchiveBoxId) {
        //解除档案盒绑定的货位
        DynamicObject eafcArchiveBox = BusinessDataServiceHelper.loadSingle(eafcArchiveBoxId, "eafc_voucher_soft_box");
        DynamicObject eafcShelfLocation = eafcArchiveBox.getDynamicObject("eafc_shelf_location_obj");
        // 有货位的，需要修改货位的已用，空闲
        if (eafcShelfLocation == null) {
            // A box without a shelf location returns here, so its status and counts stay as they
            // are.
            return;
        }
        // The floor part config is loaded with the location's own id.
        DynamicObject eafcFloorPartConfig = BusinessDataServiceHelper.loadSingle(eafcShelfLocation.get("id"), EAFC_FLOOR_PART_CONFIG);
        // 修改已用盒子的个数,盒子的空闲个数
        int eafcBoxIdle = eafcFloorPartConfig.getInt("eafc_box_idle") + 1;

        // One used place moves to idle; for example, used 5 and idle 3 become used 4 and idle 4.
        // The location is set enabled when idle is above zero.
        eafcFloorPartConfig.set("eafc_box_used",
                eafcFloorPartConfig.getInt("eafc_box_used") - 1);
        eafcFloorPartConfig.set("eafc_box_idle", eafcBoxIdle);
        if (eafcBoxIdle > 0) {
            eafcFloorPartConfig.set("enable", "1");
        }

        //查找下架的档案盒
        DynamicObjectCollection dynamicObjectCollection = eafcFloorPartConfig.getDynamicObjectCollection("eafc_entryentity");

        for (int i=0 ;i<dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            String id = dynamicObject.get("eafc_box_fid").toString();
            if (id.equals(eafcArchiveBoxId.toString())) {
                //存在删除
                dynamicObjectCollection.remove(i);
            }
        }

        // 保存已用，空闲数量
        SaveServiceHelper.save(new DynamicObject[] {eafcFloorPartConfig});
        // 修改货架编号已用盒子的个数,空闲盒子的个数
        DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(eafcFloorPartConfig.get("eafc_shelf_fid"), EAFC_SHELF_CONFIG);
        // 修改已用盒子
        eafcShelfConfig.set("eafc_box_used",
                eafcShelfConfig.getInt("eafc_box_used") - 1);
        // The shelf found through eafc_shelf_fid gets the same one-place shift; update writes the
        // counts before the entry row is removed.
        eafcShelfConfig.set("eafc_box_idle",
                eafcShelfConfig.getInt("eafc_box_idle") + 1);
        SaveServiceHelper.update(eafcShelfConfig);

        //删除档案盒信息-货架
        DynamicObjectCollection shelfCollection = eafcShelfConfig.getDynamicObjectCollection("eafc_entryentity");

        // Only the first shelf entry row for this box is removed, then the loop stops; the
        // following save writes the entry change.
        for (int i=0 ;i<shelfCollection.size(); i++) {
            DynamicObject dynamicObject = shelfCollection.get(i);
            String id = dynamicObject.get("eafc_box_fid").toString();
            if (id.equals(eafcArchiveBoxId.toString())) {
                //存在删除
                shelfCollection.remove(i);
                break;
            }
        }

        //保存档案盒货架状态
        SaveServiceHelper.save(new DynamicObject[] {eafcShelfConfig});

        // 清空档案盒绑定的货位信息
        eafcArchiveBox.set("eafc_shelf_location_obj", null);

        //档案盒在架状态修改为不在架
        eafcArchiveBox.set("eafc_box_status", EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue());
        // Box status VAR_2 is the unshelved state; clearing the location first keeps the box from
        // pointing at the freed place.
        SaveServiceHelper.update(eafcArchiveBox);
        // 把立卷货架位更新掉
        updateFileLocation(eafcArchiveBoxId, "eafc_volume");

        // 日志保存
        DynamicObject boxDyn =BusinessDataServiceHelper.loadSingle(eafcArchiveBoxId, EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
        // The box is reloaded for the log after the update. Volumes in the box are logged when
        // there are any; otherwise its base bills are logged, even if none are found.
        QFilter boxFilter = new QFilter("eafc_box", "=", eafcArchiveBoxId);
        // 批量查找该档案盒下的卷
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_volume", boxFilter.toArray(), null, -1);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeys.toArray(),  EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (dynamicObjects.length > 0){
            PaperDocLogSaveHelper.batchSaveLog(boxDyn, OrganizationWayEnum.OFF_SHELF, dynamicObjects);
        } else {
            // 档案盒下没有卷时，按盒内文件记录日志
            primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", boxFilter.toArray(), null, -1);
            dynamicObjects = BusinessDataServiceHelper.load(primaryKeys.toArray(),  EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            PaperDocLogSaveHelper.batchSaveLog(boxDyn, OrganizationWayEnum.OFF_SHELF, dynamicObjects);
        }

        // 小立卷货架位更新
        updateFileLocation(eafcArchiveBoxId,"eafc_base_bill");
        // 非立卷货架位更新
        updateFileLocation(eafcArchiveBoxId,"eafc_invoice");
        // Relation rows in eafc_bill_box keep their own shelf location, so they are cleared as
        // well.
        updateFileBoxRelation(eafcArchiveBoxId,"eafc_bill_box");
    }

    /**
     * 清空文件与档案盒关系上的货位
     *
     * @param entityName
     */
    private static void updateFileBoxRelation(Object archiveBoxId, String entityName) {
        // Clears the shelf location on each relation row of the box and updates the rows one by
        // one. The box id must be a Long for the cast, and only the location field is loaded.
        QFilter qFilter = new QFilter("eafc_boxid", "=", (Long) archiveBoxId);
        DynamicObject[] rels = BusinessDataServiceHelper.load(entityName,"eafc_shelf_location_obj", qFilter.toArray());
        if(rels == null){
            return;
        }
        for (DynamicObject rel : rels){
            rel.set("eafc_shelf_location_obj", null);
            SaveServiceHelper.update(rel);
        }
    }

    /**
     * 更新页签数量
     */
    private void applyUpdateTabCount() {
        // The refresh flag is written to the parent's page cache. The parent's countdown is then
        // started with a duration of 1 and sent to it. Without that countdown control, only the
        // flag is set; without a parent view, nothing is done.
        if (getView().getParentView() != null) {
            // Called after binding, after a confirmed off-shelving, after a successful shelving
            // and after unbinding.
            getView().getParentView().getPageCache().put("EAFC_APPLY_REFRESH_PAGE_TABS_CACHE", Boolean.TRUE.toString());
        }
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            CountDown countDownAp = (CountDown) parentView.getControl("eafc_countdownap");
            if (countDownAp == null) {
                return;
            }
            countDownAp.setDuration(1);
            countDownAp.start();
            getView().sendFormAction(parentView);
        }
    }

    /**
     * 更新模型与档案盒关联的货位
     * @param archiveBoxId 档案盒id
     * @param entityName 实体标志
     */
    private static void updateFileLocation(Object archiveBoxId, String entityName){
        // Clears the shelf location on every record of the given entity whose eafc_box is this
        // box. Base bills are written through syncBaseBillData and all other entities through a
        // plain save; no matching keys means nothing is loaded or saved.
        QFilter boxFilter = new QFilter("eafc_box", "=", archiveBoxId);
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, boxFilter.toArray(), null, -1);
        if(primaryKeys == null || primaryKeys.isEmpty()){
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(primaryKeys.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        if (records != null && records.length > 0) {
            for (DynamicObject record:records){
                if (record != null) {
                    record.set("eafc_shelf_location_obj", null);
                }
            }
            if(entityName.equals("eafc_base_bill")){
                VolumeUtil.syncBaseBillData(records);
            }else{
                BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType(entityName), records);
            }
        }
    }
}
