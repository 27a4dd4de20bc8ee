/*
 * Lets a user scan or type a bill number and gathers the matching archive bills into a temporary
 * list of scan records tied to this page. The search looks up `eafc_bill` rows whose bill number
 * or scan bill number equals the text. It stops if any match is checked out or being archived. If
 * any match is being boxed, it parks the ids in the page cache and opens a modal box dialog, and
 * the dialog's answer resumes the work. `billHandle` then copies each bill into an `fpy_scan_bill`
 * record stamped with the page id and refreshes the embedded list filtered by that id. Closing the
 * form deletes those records again, so the page id is the key that links saving, listing and
 * cleanup.
 */
package kd.eafc.store.formplugin.store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcBillConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ScanBoxFormPlugin extends AbstractCommonFormPlugin implements SearchEnterListener{

    private static final Log log = LogFactory.getLog(ScanBoxFormPlugin.class);

    /**
     * Callback id that `confirmCallBack` matches. A Yes answer under this id reloads the cached
     * ids and runs `billHandle` on them.
     */
    private static final String IS_ALLOW_MANY_BOX = "IS_ALLOW_MANY_BOX";
    /**
     * Action id that `showBoxForm` attaches to the dialog's close callback, so `closedCallBack`
     * can tell the box dialog apart from other child forms.
     */
    private static final String EAFC_BOX_DIALOG = "EAFC_BOX_DIALOG";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 向控件fpy_searchap(查询框)添加监听 
        Search search = (Search) this.getView().getControl("fpy_searchap");
        // If the form has no `fpy_searchap` control, no listener is registered and `search` is
        // never called.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /**
     * Always returns a new empty list, so this plugin adds no custom keys of its own.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The embedded list shows only scan records whose `fpy_page_id` equals this page's id.
        // Records that other open pages are working on stay hidden.
        ListFilterParameter listFilterParameter =  new ListFilterParameter();
        String pageId = this.getView().getPageId();
        listFilterParameter.setFilter(new QFilter("fpy_page_id","=",pageId));
        showBoxListForm(listFilterParameter);
    }


    /**
     * 查询事件
     * @param searchEnterEvent
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        //在此处处理具体的过滤事件
        String searchCtlKey = ((Control) searchEnterEvent.getSource()).getKey();
        String text = searchEnterEvent.getText();
        // Empty input stops the search here, before any query runs.
        if(StringUtil.isEmpty(text)){
            this.getView().showTipNotification(ResManager.loadKDString("请输入搜索内容", "ScanBoxFormPlugin_0", "eafc-store"));
            return;
        }

        // The result is passed straight to `getBillIds`, which adds the organisation condition
        // only when this list is not null.
        List<Long> permOrgIds = this.getPermOrgIds(false);

        // One scan can match several bills, because the text is compared both with `eafc_billno`
        // and with `eafc_scanbillno`.
        DynamicObject[] billNoArray = getBillIds(permOrgIds, text, "eafc_billno");

        if(billNoArray == null || billNoArray.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("未获取到数据", "ScanBoxFormPlugin_1", "eafc-store"));
            return;
        }

        //判断出库状态
        if(Arrays.stream(billNoArray).anyMatch(item -> EafcBaseBillConstant.StockStatus.VAR_2.getValue().equals(item.getString("fpy_storage_status")))){
            this.getView().showTipNotification(ResManager.loadKDString("存在已出库未归还数据，无法执行该操作！", "ScanBoxFormPlugin_2", "eafc-store"));
            return;
        }

        //判断当前数据状态是否在归档中
        if(Arrays.stream(billNoArray).anyMatch(item -> EafcBillConstant.DataStauts.VAR_4.getValue().equals(item.getString("eafc_data_stauts")))){
            this.getView().showTipNotification(ResManager.loadKDString("存在归档中数据,无法执行该操作", "ScanBoxFormPlugin_3", "eafc-store"));
            return;
        }

        //筛选装箱中状态的数据
        List<DynamicObject> boxingObj = Arrays.stream(billNoArray)
                .filter(item -> EafcBillConstant.BoxStatus.VAR_3.getValue().equals(item.getString("eafc_box_status")))
                .collect(Collectors.toList());

        // If any match is still being boxed, the ids of all the matches are cached and nothing is
        // saved yet. The work resumes in closedCallBack or confirmCallBack, which process the
        // cached ids.
        if(!boxingObj.isEmpty()){
            //获取id
            List<String> boxingBillIds = Arrays.stream(billNoArray).map(item -> item.getString("id")).collect(Collectors.toList());
            //存在装箱中数据，缓存id后弹出装箱确认窗口
            this.getView().getPageCache().put("boxingBillIds", JSON.toJSONString(boxingBillIds));
            // The dialog receives only the first boxing match, while the cache holds every match.
            // For example, with three matches of which two are being boxed, the dialog shows the
            // first boxing bill, and a Yes answer later processes all three.
            showBoxForm(boxingObj.get(0).getLong("id"));
        }else{
            // `getBillIds` loaded only a handful of fields, so the bills are loaded again in full
            // here. `setScanBillObj` reads many more fields, such as organisation, book type,
            // period and amount.
            List<Object> billIds = Arrays.stream(billNoArray).map(item -> item.getLong("id")).collect(Collectors.toList());
            DynamicObject[] billArray = BusinessDataServiceHelper.load(billIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("eafc_bill"));//加载单据
            billHandle(billArray);
        }

    }

    private void showBoxForm(Long billId) {
        // The dialog opens modally in add-new mode with the bill id as a custom parameter. Its
        // close is routed back to `closedCallBack` under `EAFC_BOX_DIALOG`.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_box_dialog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("billId",billId);
        showParameter.setCloseCallBack(new CloseCallBack(this, EAFC_BOX_DIALOG));
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Any other callback id, and any answer other than Yes, leaves the cached ids unprocessed
        // and nothing saved.
        if (StringUtils.equals(IS_ALLOW_MANY_BOX, e.getCallBackId())){
            //是否继续打包，弹窗消息框处理
            if (MessageBoxResult.Yes == e.getResult()) {
                String billIdsStr = this.getView().getPageCache().get("boxingBillIds");
                List<Object> billIds = JSON.parseObject(billIdsStr, new TypeReference<List<Object>>() {});
                DynamicObject[] billArray = BusinessDataServiceHelper.load(billIds.toArray(new Object[0]),
                        EntityMetadataCache.getDataEntityType("eafc_bill"));
                billHandle(billArray);
            }
        }
    }


    public void billHandle(DynamicObject[] billObjArray){
        // Saving happens before the list is refreshed, so the refreshed list already contains the
        // new or updated scan records. The search box is cleared last, ready for the next scan.
        String pageId = this.getView().getPageId();
        //处理主要逻辑，数据处理
        saveData(billObjArray,pageId);
        updateScanTime(billObjArray);
        //刷新列表
        ListFilterParameter listFilterParameter =  new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("fpy_page_id","=",pageId));
        showBoxListForm(listFilterParameter);
        //清空查询框
        Search search = (Search) this.getView().getControl("fpy_searchap");
        search.setSearchKey("");
        this.getView().updateView("fpy_searchap");
    }

    /**
     * Each bill gets the current time, created anew on every pass through the loop. Bills are then
     * passed to `VolumeUtil.syncBaseBillData` as one batch. A null or empty array skips both
     * steps.
     */
    private void updateScanTime(DynamicObject[] billObjArray) {
        if(billObjArray !=null && billObjArray.length>0) {
            for(DynamicObject billObj : billObjArray) {
                billObj.set("eafc_scan_time", new Date());
            }
            //物量驾驶舱通知数据更新
            VolumeUtil.syncBaseBillData(billObjArray);
        }

    }


    /**
     * Compares the text with the given property or with `eafc_scanbillno`. It then adds with "and"
     * a data status of 1 to 5, plus, when `permOrgIds` is not null, an archive organisation in
     * that list. Only id, box status, file code, file sign, storage status and data status are
     * loaded. That is enough for the checks in `search`.
     */
    public DynamicObject[] getBillIds(List<Long> permOrgIds, String text, String property) {
        //查询指定字段数据
        QFilter billNoFilter = new QFilter(property, "=", text);
        QFilter scanBillNoFilter = new QFilter("eafc_scanbillno", "=", text);
        QFilter statusFilter = new QFilter("eafc_data_stauts", "in", new String[]{"1","2","3","4","5"});
        QFilter queryFilter = billNoFilter.or(scanBillNoFilter).and(statusFilter);
        if (permOrgIds != null) {
            queryFilter = queryFilter.and(new QFilter("eafc_arcorg", "in", permOrgIds));
        }

        DynamicObject[] billNoArray = BusinessDataServiceHelper.load("eafc_bill",
                "id,eafc_box_status,eafc_file_code,eafc_file_sign,fpy_storage_status,eafc_data_stauts",
                queryFilter.toArray()
        );

        // No match gives null rather than an empty array. `search` checks for both.
        if(billNoArray == null || billNoArray.length == 0){
            return null;
        }

        return billNoArray;
    }


    /**
     * Runs one query per bill to find the scan record with the same `fpy_bill_id`. A record that
     * already exists is updated in place. Its `fpy_page_id` is overwritten with the current page,
     * so it moves into this page's list and is deleted when this page closes. Updates and inserts
     * are sent as two separate batches, and each batch is sent only if it is not empty.
     */
    public void saveData(DynamicObject[] billObjArray,String pageId) {
        List<DynamicObject> newList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();
        for(DynamicObject billObj : billObjArray) {
            QFilter qFilter = new QFilter("fpy_bill_id", "=", billObj.getLong("id"));
            //查询已存在的扫描数据
            DynamicObject scanBillObj = BusinessDataServiceHelper.loadSingle("fpy_scan_bill"
                    , EafcUtil.getAllFieldSql("fpy_scan_bill"), qFilter.toArray());
            DynamicObject updateObj;
            if(scanBillObj!=null) {
                //已存在最近扫描数据，更新
                updateObj = setScanBillObj(scanBillObj, billObj, pageId);
                updateList.add(updateObj);
            }else {
                DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("fpy_scan_bill");
                updateObj = setScanBillObj(newObj, billObj, pageId);
                newList.add(updateObj);
            }

        }

        if(CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[] {}));
        }
        if(CollectionUtils.isNotEmpty(newList)) {
            SaveServiceHelper.save(newList.toArray(new DynamicObject[] {}));
        }

    }
    /**
     * 更新单据扫描状态
     * @param billObjArray
     */
    public void updateEntityStatus(DynamicObject[] billObjArray) {
        // Sets the entity status on each bill in memory, logs the bill id, and passes the batch to
        // the volume sync. A null or empty array does nothing.
        if(billObjArray !=null && billObjArray.length>0) {
            for(DynamicObject baseBill : billObjArray) {
                baseBill.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());

                log.info("set eafc_entity_status:2,billId{}",baseBill.getString("id"));
            }
            //物量驾驶舱通知数据更新
            VolumeUtil.syncBaseBillData(billObjArray);
        }
    }

    /**
     * Copies the bill's fields onto the scan record and returns the same object it was given. Both
     * `billno` and `fpy_billno` take `eafc_billno`, and `fpy_entity_status` is always "2". The
     * page id ties the record to this page's list and to the cleanup in `beforeClosed`.
     */
    public DynamicObject setScanBillObj(DynamicObject  scanBill, DynamicObject billObj,String pageId) {
        scanBill.set("fpy_bill_id", billObj.getLong("id"));
        scanBill.set("eafc_arcorg", billObj.getDynamicObject("eafc_arcorg"));
        scanBill.set("eafc_general_org", billObj.getDynamicObject("eafc_general_org"));
        scanBill.set("eafc_book_type", billObj.getDynamicObject("eafc_book_type"));
        scanBill.set("fpy_period", billObj.getDate("eafc_period"));//选择日期
        scanBill.set("fpy_archivenum", billObj.getString("eafc_archivenum"));
        scanBill.set("fpy_data_status", billObj.getString("eafc_data_stauts"));
        scanBill.set("fpy_file_status", billObj.getString("eafc_file_status"));
        scanBill.set("fpy_entity_status", "2");
        scanBill.set("fpy_billno", billObj.getString("eafc_billno"));
        scanBill.set("billno", billObj.getString("eafc_billno"));
        scanBill.set("fpy_billname", billObj.getString("eafc_billname"));
        scanBill.set("fpy_amount",billObj.getBigDecimal("eafc_amount"));
        scanBill.set("fpy_file_code",billObj.getString("eafc_file_code"));
        scanBill.set("fpy_scanbillno",billObj.getString("eafc_scanbillno"));
        scanBill.set("fpy_volume",billObj.getString("eafc_volume"));
        scanBill.set("fpy_file_sign",billObj.getString("eafc_file_sign"));
        scanBill.set("fpy_volume_relationid",billObj.getLong("eafc_volume_relationid"));
        scanBill.set("fpy_box",billObj.getLong("eafc_box"));
        scanBill.set("fpy_box_status",billObj.getString("eafc_box_status"));
        scanBill.set("fpy_box_no",billObj.getString("eafc_box_no"));
        scanBill.set("fpy_shelf_location",billObj.getDynamicObject("eafc_shelf_location_obj"));
        scanBill.set("fpy_isrel_voucher",billObj.getString("eafc_isrel_voucher"));
        scanBill.set("fpy_creater",billObj.getString("eafc_creater"));
        scanBill.set("fpy_billtime",billObj.getDate("eafc_billtime"));
        scanBill.set("fpy_page_id",pageId);
        //获取关联凭证的归档号和凭证号
        DynamicObject[] vouchers = getRelatedVoucher(billObj.getLong("id"));
        // The two related fields are written only when the joined text is not empty. On an
        // existing record whose bill no longer has vouchers, the earlier values stay in place.
        if(vouchers != null && vouchers.length!=0){
            String voucherArchiveNum = getVoucherArchiveNum(vouchers);
            if(StringUtils.isNotEmpty(voucherArchiveNum)){
                scanBill.set("fpy_relate_archivenum",voucherArchiveNum);
            }
            String voucherNumAndType = getVoucherNumAndType(vouchers);
            if(StringUtils.isNotEmpty(voucherNumAndType)){
                scanBill.set("fpy_relate_voucherno",voucherNumAndType);
            }
        }

        return scanBill;
    }


    /**
     * getRelatedVoucher 根据原始凭证id，获取关联的凭证
     * @param billId
     * @return
     */
    public DynamicObject[] getRelatedVoucher(Object billId){
        // Uses two queries. The first reads link rows for the bill, skipping rows whose voucher id
        // is 0. The second loads those vouchers in full. When there are no links it returns null,
        // not an empty array.
        DynamicObject[] voucherBills = BusinessDataServiceHelper.load(
                "eafc_voucher_bill",
                "id,eafc_voucherid",
                new QFilter[]{new QFilter("eafc_billid", "=", billId),
                        new QFilter("eafc_voucherid", "!=", 0L)}
        );

        if(voucherBills != null && voucherBills.length != 0){
            List<Object> voucherIds = Arrays.stream(voucherBills).map(item -> item.getLong("eafc_voucherid")).collect(Collectors.toList());
            return BusinessDataServiceHelper.load(voucherIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher"));
        }

        return null;

    }

    /**
     * getVoucherArchiveNum 获取得到的凭证归档号字段进行拼接，分号分割
     * @param vouchers
     * @return
     */
    public String getVoucherArchiveNum(DynamicObject[] vouchers){
        // A null or empty array gives null. Vouchers without an archive number are skipped. Each
        // kept number is followed by a semicolon, so two vouchers numbered A1 and A2 give
        // "A1;A2;". If no voucher has a number, the result is "", and the caller then leaves the
        // field unset.
        if(vouchers == null || vouchers.length==0){
            return null;
        }
        StringBuilder archiveNumStr = new StringBuilder();
        for(DynamicObject voucher : vouchers){
            String archiveNum = voucher.getString("eafc_archivenum");
            //获取得到的凭证归档号字段进行拼接，分号分割
            if(StringUtils.isNotEmpty(archiveNum)){
                archiveNumStr.append(archiveNum).append(";");
            }
        }

        return truncateString(archiveNumStr.toString(), 500);
    }

    /**
     * Cuts by character count. Null gives "", and a string of at most `maxLength` characters is
     * returned unchanged. A 510-character string keeps its first 500 characters, which can end
     * partway through an entry.
     */
    public static String truncateString(String input, int maxLength) {
        if (input == null) {
            return "";
        }
        if (input.length() <= maxLength) {
            return input;
        }
        return input.substring(0, maxLength);
    }


    /**
     * getVoucherNumAndType 获取关联的凭证，凭证字和凭证号进行拼接，分号分割
     * @param vouchers
     * @return
     */
    public String getVoucherNumAndType(DynamicObject[] vouchers){
        // Type and number are joined with no separator before the semicolon. Type "AB" with number
        // "12" gives "AB12;". A number alone gives "12;". A voucher with both values empty adds
        // nothing. The total is capped at 500 characters.
        if(vouchers == null || vouchers.length==0){
            return null;
        }

        StringBuilder voucherStr = new StringBuilder();
        for(DynamicObject voucher : vouchers){
            String voucherType = voucher.getString("eafc_voucher_type");
            String voucherNum = voucher.getString("eafc_vouchernum");
            String voucherNumType = "";
            if(StringUtils.isNotEmpty(voucherType)){
                voucherNumType = voucherType;
            }
            if(StringUtils.isNotEmpty(voucherNum)){
                voucherNumType = voucherNumType +voucherNum;
            }
            if(StringUtils.isNotEmpty(voucherNumType)){
                voucherStr.append(voucherNumType).append(";");
            }
        }

        return truncateString(voucherStr.toString(),500);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        // "close" from any child form closes this form, whatever the action id. The box dialog
        // check below still runs afterwards.
        if ("close".equals(returnData)){
            this.getView().close();
        }
        // Only a "yes" from the box dialog processes the cached ids. Any other return value leaves
        // the scan unsaved.
        if (EAFC_BOX_DIALOG.equals(actionId) && "yes".equals(returnData)) {
            String billIdsStr = this.getView().getPageCache().get("boxingBillIds");
            List<Object> billIds = JSON.parseObject(billIdsStr, new TypeReference<List<Object>>() {});
            DynamicObject[] billArray = BusinessDataServiceHelper.load(billIds.toArray(new Object[0]),
                    EntityMetadataCache.getDataEntityType("eafc_bill"));
            billHandle(billArray);
        }
    }

    private void showBoxListForm(ListFilterParameter listFilterParameter) {
        // Shows the standard list form inside the `fpy_box_data_list` container, listing
        // `fpy_scan_bill` records under the given filter. This form's "source" custom parameter is
        // passed on as `page_source`. Both `afterBindData` and `billHandle` call this with the
        // same page-id filter.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("fpy_box_data_list");
        Map<String,Object> params = new HashMap<>(4);
        params.put("page_source",this.getView().getFormShowParameter().getCustomParam("source"));//往列表传递来源参数

        lsp.setBillFormId("fpy_scan_bill");//要跳转的单据
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParams(params);
        this.getView().showForm(lsp);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String pageId = this.getView().getPageId();
        // Deletes every scan record stamped with this page id, so the records last only as long as
        // the page is open. That includes records moved here from other pages by `saveData`.
        if(StringUtils.isNotEmpty(pageId)){
            QFilter filter = new QFilter("fpy_page_id","=",pageId);
            DeleteServiceHelper.delete("fpy_scan_bill",filter.toArray());
        }
    }
}
