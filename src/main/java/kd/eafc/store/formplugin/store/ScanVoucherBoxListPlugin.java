/*
 * Runs the list of scan rows embedded in the scanning page, showing only rows of the parent page,
 * newest scan first. The selected rows are mapped to their voucher ids, and the vouchers are
 * loaded to confirm they still exist. A modal form then opens to put them into a new box or an
 * existing one, and the list refreshes when that form closes.
 */
package kd.eafc.store.formplugin.store;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.util.PageUtils;

public class ScanVoucherBoxListPlugin extends LicenseListPlugin {

    /**
     * Box edit form id, also reused as the close-callback action id so closedCallBack can
     * recognise its return.
     */
    private static final String BOX_INFO_FORM_ID="eafc_voucher_box_edit";

    private static final String SCAN_ENTITY="eafc_scan_voucher_box";

    private static final String VOUCHER_ENTITY="eafc_voucher";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key=evt.getItemKey();
        switch (key) {
            // Closes the hosting page rather than only this list, then sends the pending form
            // action to the parent view.
            case "tblclose":
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case "eafc_on_box":
                loadingBox("new");
                break;
            case "eafc_appoint_box":
                loadingBox("specified");
                break;
            default:
                break;
        }
    }

    /**
     * Selected primary keys belong to scan rows, not vouchers, so each row is loaded and its
     * eafc_voucher_id is returned; an empty list comes back when nothing loads.
     */
    public List<Object> getVoucherIds() {
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues,EntityMetadataCache.getDataEntityType(SCAN_ENTITY));
        if(dynamicObjects != null && dynamicObjects.length > 0){
            return Arrays.stream(dynamicObjects).map(item -> item.getLong("eafc_voucher_id"))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * type "new" opens an add-new box form, and type "specified" opens a list of existing boxes;
     * any other value opens nothing. Both branches pass the voucher ids, boxAddType "voucher",
     * isScan true and the chosen method.
     */
    private void loadingBox(String type) {
        List<Object> voucherIds = getVoucherIds();
        if(CollectionUtils.isEmpty(voucherIds)){
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在，请重新选择", "ScanVoucherBoxListPlugin_0", "eafc-store"));
            return;
        }
        // This load only checks that the vouchers still exist; the "new" branch needs nothing more
        // from them.
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherIds.toArray(),EntityMetadataCache.getDataEntityType(VOUCHER_ENTITY));
        if(vouchers==null || vouchers.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在，请重新选择", "ScanVoucherBoxListPlugin_0", "eafc-store"));
            return;
        }
        if("new".equals(type)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("新增盒", "ScanVoucherBoxListPlugin_1", "eafc-store"));
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("voucherIds", voucherIds);
            showParameter.setCustomParam("boxAddType", "voucher");
            showParameter.setCustomParam("isScan",true);
            showParameter.setCustomParam("method","new");
            this.getView().showForm(showParameter);
        } else if("specified".equals(type)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this,BOX_INFO_FORM_ID));
            showParameter.setCaption(ResManager.loadKDString("装入指定盒", "ScanVoucherBoxListPlugin_2", "eafc-store"));
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("voucherIds",voucherIds);
            showParameter.setCustomParam("boxAddType", "voucher");
            showParameter.setCustomParam("isScan",true);
            showParameter.setCustomParam("method","specified");
            // Candidate boxes are filtered by the first selected voucher alone. For example, with
            // three selected vouchers, only boxes with the first voucher's business and org are
            // listed.
            DynamicObject firstVoucher = vouchers[0];
            ListFilterParameter filterParameter = new ListFilterParameter();
            QFilter filter = new QFilter("eafc_business","=",firstVoucher.getDynamicObject("eafc_business").getPkValue());
            filter.and("eafc_org","=",firstVoucher.get("org.id"));
            filterParameter.setFilter(filter);
            showParameter.setListFilterParameter(filterParameter);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the box form's close refreshes the list, so the rows reflect any boxing just done.
        if(BOX_INFO_FORM_ID.equals(closedCallBackEvent.getActionId())){
            PageUtils.refreshList((IListView) this.getView());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The main-org filter is removed; rows are limited to the five data status codes and to
        // the parent page's id, which is the same id the scanning page stamps on its scan rows.
        e.setMainOrgQFilter(null);
        e.addCustomQFilter(new QFilter("eafc_data_status","in",new String[]{"1","2","3","4","5"}));
        e.addCustomQFilter(new QFilter("eafc_page_id","=", this.getView().getParentView().getPageId()));
        e.setOrderBy("eafc_scan_time desc");
    }
}
