/*
 * Drives a scanning page where a voucher number typed into a search box is collected into a
 * per-page scan table before boxing. A scan checks the text and rejects a voucher already scanned
 * on this page. It then resolves the text to voucher rows, by primary key or else by unique id,
 * within the user's permitted orgs. Next it either asks for confirmation in a modal dialog or
 * writes scan rows at once. The page id ties everything together: it filters the embedded list, it
 * keys the cached ids that the close callback reads, and it selects the rows deleted when the page
 * closes.
 */
package kd.eafc.store.formplugin.store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 包件装盒 扫描凭证箱编辑
 **/
public class ScanVoucherBoxFormPlugin extends AbstractCommonFormPlugin implements SearchEnterListener {

    private static final Log log=LogFactory.getLog(ScanVoucherBoxFormPlugin.class);

    /**
     * Action id given to the confirmation dialog's close callback; closedCallBack compares against
     * it to tell that dialog's result from other closes.
     */
    private static final String EAFC_BOX_DIALOG="EAFC_BOX_DIALOG";
    /**
     * Scan rows live in this entity and are grouped per page by eafc_page_id.
     */
    private static final String SCAN_ENTITY="eafc_scan_voucher_box";

    private static final String VOUCHER_ENTITY="eafc_voucher";

    /**
     * Hooks the Enter key of the search control to search(); a form without that control simply
     * gets no scan handling.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //指定控件设置监听
        Search search = (Search) this.getView().getControl("eafc_searchap");
        if(search!=null){
            search.addEnterListener(this);
        }
    }
    /**
     * Hands the base class an empty list of custom keys.
     */
    @Override
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<String>();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The embedded list is filtered to rows stamped with this page's id, so each page sees
        // only its own scans.
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        String pageId = this.getView().getPageId();
        listFilterParameter.setFilter(new QFilter("eafc_page_id","=",pageId));
        showVoucherBoxListForm(listFilterParameter);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        ((Control)searchEnterEvent.getSource()).getKey();
        String text=searchEnterEvent.getText();
        if(StringUtil.isEmpty(text)){
            this.getView().showTipNotification(ResManager.loadKDString("请输入搜索内容", "ScanVoucherBoxFormPlugin_0", "eafc-store"));
            return;
        }
        // Only an optional minus sign followed by digits gets past this point, so the text can be
        // read as a number below, of any length.
        if(!text.matches("-?\\d+")){
            this.getView().showTipNotification(ResManager.loadKDString("输入数据有误", "ScanVoucherBoxFormPlugin_4", "eafc-store"));
            return;
        }
        //当前扫描表内数据，校验是否重复扫描
        String pageId = this.getView().getPageId();
        // The same text is compared to eafc_voucher_id as a number, and only rows of this page
        // count, so a voucher scanned on another page passes this check.
        QFilter voucherIdFilter=new QFilter("eafc_voucher_id","=",new BigDecimal(text));
        QFilter pageFilter=new QFilter("eafc_page_id","=",pageId);
        DynamicObject[] existArr=BusinessDataServiceHelper.load(SCAN_ENTITY, EafcUtil.getAllFieldSql(SCAN_ENTITY), voucherIdFilter.and(pageFilter).toArray());
        if(existArr != null && existArr.length >0){
            this.getView().showTipNotification(ResManager.loadKDString("请勿重复扫描数据", "ScanVoucherBoxFormPlugin_1", "eafc-store"));
            return;
        }
        // These org ids are passed to getVoucherIds, where an empty list means no org restriction.
        List<Long> permOrgIds=this.getPermOrgIds(false);
        List<Object> ids = new ArrayList<>();
        if(text.matches("-?\\d+")){
            // The primary key lookup goes first, and the unique id lookup runs only when it finds
            // nothing. For example, text "123" first looks for a voucher with id 123; if none
            // qualifies, it looks for eafc_uniqueid equal to the string "123".
            List<Object> idList = getVoucherIds(permOrgIds,text,"id");
            if(CollectionUtils.isNotEmpty(idList)) {
                ids.addAll(idList);
            } else {
                List<Object> uniqueidList = getVoucherIds(permOrgIds,text,"eafc_uniqueid");
                if(CollectionUtils.isNotEmpty(uniqueidList)) {
                    ids.addAll(uniqueidList) ;
                }
            }
        }
        if(ids.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("未获取到数据", "ScanVoucherBoxFormPlugin_2", "eafc-store"));
            return;
        }
        // The ids found above are loaded again as full voucher rows, since the lookups fetched
        // only the key.
        DynamicObject[] voucherArray = BusinessDataServiceHelper
                .load(ids.toArray(),EntityMetadataCache.getDataEntityType(VOUCHER_ENTITY));
        if(voucherArray==null || voucherArray.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("未获取到数据", "ScanVoucherBoxFormPlugin_2", "eafc-store"));
            return;
        }
        // Any loaded voucher with stock status VAR_2 stops the whole scan.
        if(Arrays.stream(voucherArray).anyMatch(item -> EafcVoucherConstant.StockStatus.VAR_2.getValue().equals(item.getString("eafc_stock_status")))){
            this.getView().showTipNotification(ResManager.loadKDString("存在已出库未归还数据，无法执行该操作！", "ScanVoucherBoxFormPlugin_3", "eafc-store"));
            return;
        }

        // Vouchers with box status VAR_3 must be confirmed in a dialog first. The ids of all the
        // matched vouchers go into the page cache as JSON because the close callback runs later and
        // gets only the dialog's return string. The dialog is opened for the first boxing one.
        List<DynamicObject> boxingObj = Arrays.stream(voucherArray)
                .filter(item ->
                        EafcVoucherConstant.BoxStatus.VAR_3.getValue().equals(item.getString("eafc_box_status")))
                .collect(Collectors.toList());
        if(!boxingObj.isEmpty()) {
            List<String> boxingVoucherIds = Arrays.stream(voucherArray)
                    .map(item -> item.getString("id"))
                    .collect(Collectors.toList());
            this.getView().getPageCache().put("boxingVoucherIds",JSON.toJSONString(boxingVoucherIds));
            showBoxDialog(boxingObj.get(0).getLong("id"));
        } else {
            // With no voucher in boxing status, the scan rows are written immediately, without any
            // dialog.
            voucherHandle(voucherArray,text);
        }
    }

    /**
     * Returns matching voucher primary keys, or an empty list. An empty permOrgIds adds no org
     * filter at all. The "id" property is compared as a number and any other property as the raw
     * text.
     */
    public List<Object> getVoucherIds(List<Long> permOrgIds,String text,String property) {
        // All filters are ANDed, so a voucher must match the org, the property and the status at
        // once.
        List<QFilter> qFilters = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(permOrgIds)) {
            qFilters.add( new QFilter("eafc_arcorg","in",permOrgIds ));
        }
        QFilter voucherFilter;
        if("id".equals(property)) {
            voucherFilter = new QFilter(property,"=",new BigDecimal(text) );
        } else {
            voucherFilter = new QFilter(property,"=",text );
        }
        // Only vouchers whose eafc_data_stauts is one of these five codes qualify; the list plugin
        // filters scan rows by the same five codes.
        QFilter statusFilter = new QFilter("eafc_data_stauts","in",new String[]{"1","2","3","4","5"});
        qFilters.add(voucherFilter);
        qFilters.add(statusFilter);
        DynamicObject[] voucherIdArray = BusinessDataServiceHelper.load(VOUCHER_ENTITY, "id", qFilters.toArray(new QFilter[0]));
        if(voucherIdArray!=null && voucherIdArray.length > 0){
            return Arrays.stream(voucherIdArray).map(item -> item.getPkValue()).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Opens the modal confirmation form in add-new status. billId and entityType are the custom
     * parameter names that StoreBoxDialogFormPlugin reads, and the close callback routes the
     * answer back to closedCallBack.
     */
    private void showBoxDialog(Long voucherId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_box_dialog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("billId",voucherId);
        showParameter.setCustomParam("entityType",VOUCHER_ENTITY);
        showParameter.setCloseCallBack(new CloseCallBack(this,EAFC_BOX_DIALOG));
        this.getView().showForm(showParameter);
    }


    /**
     * Shared end step of a scan, reached either directly from search or from the dialog callback.
     * Scan rows are saved before the list is reopened so that the list shows them. The scan text
     * is then cleared for the next entry.
     */
    public void voucherHandle(DynamicObject[] voucherArray, String scanText) {
        String pageId = this.getView().getPageId();
        saveData(voucherArray,pageId,scanText);
        updateScanTime(voucherArray);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("eafc_page_id","=",pageId));
        showVoucherBoxListForm(listFilterParameter);
        //清空扫描框
        Search search = (Search) this.getView().getControl("eafc_searchap");
        search.setSearchKey("");
        this.getView().updateView("eafc_searchap");
    }

    /**
     * Stamps the current time on each voucher and writes it back with update; a null or empty
     * array writes nothing.
     */
    private void updateScanTime(DynamicObject[] voucherArray) {
        if(voucherArray != null && voucherArray.length > 0) {
            for (DynamicObject voucher : voucherArray) {
                voucher.set("eafc_scan_time", new Date());
            }
            SaveServiceHelper.update(voucherArray);
        }
    }

    /**
     * Upserts one scan row per voucher. It issues one lookup per voucher, then one batch update
     * and one batch save.
     */
    public void saveData(DynamicObject[] voucherArray, String pageId, String scanText) {
        //判断是否已经扫描过
        List<DynamicObject> newList=new ArrayList<>();
        List<DynamicObject> updateList=new ArrayList<>();
        DynamicObject scanObj;
        for(DynamicObject voucherObj : voucherArray) {
            QFilter qFilter = new QFilter("eafc_voucher_id","=",voucherObj.getLong("id"));
            // The lookup filters by voucher id alone, with no page filter. A row left by another
            // page is therefore reused, and setScanVoucherBoxObj moves it to this page. For
            // example, voucher 123 scanned earlier on page A and now on page B ends up with a
            // single row stamped with B's page id.
            scanObj=BusinessDataServiceHelper.loadSingle(SCAN_ENTITY, EafcUtil.getAllFieldSql(SCAN_ENTITY), qFilter.toArray());
            if(scanObj != null){
                updateList.add(setScanVoucherBoxObj(scanObj,voucherObj,pageId));
            }else{
                newList.add(setScanVoucherBoxObj(BusinessDataServiceHelper.newDynamicObject(SCAN_ENTITY),voucherObj,pageId));
            }
        }

        if(CollectionUtils.isNotEmpty(updateList)){
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        if(CollectionUtils.isNotEmpty(newList)){
            SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies the voucher's org, book, period, type, number and box fields onto the scan row, then
     * stamps the scan time and page id; the same object is returned so callers can collect it.
     */
    public DynamicObject setScanVoucherBoxObj(DynamicObject scanObj,DynamicObject voucherObj, String pageId) {
        scanObj.set("eafc_voucher_id",voucherObj.getLong("id"));
        scanObj.set("eafc_arcorg",voucherObj.getDynamicObject("eafc_arcorg"));
        scanObj.set("eafc_book_type",voucherObj.getDynamicObject("eafc_book_type"));
        scanObj.set("eafc_period_new",voucherObj.getString("eafc_period_new"));
        scanObj.set("eafc_voucher_type",voucherObj.getString("eafc_voucher_type"));
        scanObj.set("eafc_vouchernum",voucherObj.getString("eafc_vouchernum"));
        scanObj.set("eafc_scan_time",new Date());
        scanObj.set("eafc_page_id",pageId);
        scanObj.set("eafc_box",voucherObj.getLong("eafc_box"));
        scanObj.set("eafc_box_status",voucherObj.getString("eafc_box_status"));
        scanObj.set("eafc_box_no",voucherObj.getString("eafc_box_no"));
        // The voucher's value under eafc_data_stauts lands in the scan row's eafc_data_status,
        // which the list filter reads.
        scanObj.set("eafc_data_status",voucherObj.getString("eafc_data_stauts"));
        //给实体状态赋值为待操作
        scanObj.set("eafc_entity_status","2");
        return scanObj;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // returnData is cast to String, so any return value must be a string or null.
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        // A "close" return closes this page whatever the action id is.
        if("close".equals(returnData)){
            this.getView().close();
        }
        if(EAFC_BOX_DIALOG.equals(actionId)) {
            // Only a "yes" from the confirmation dialog saves anything; any other return leaves
            // the scan unrecorded.
            if("yes".equals(returnData)) {
                String voucherIdsStr = this.getView().getPageCache().get("boxingVoucherIds");
                // The cache holds the ids written by search as a JSON array of strings, and they
                // are reloaded as full vouchers here because the callback has no other access to
                // them.
                List<Object> voucherIds = JSON.parseObject(voucherIdsStr, new TypeReference<List<Object>>() {
                });
                DynamicObject[] voucherArray = BusinessDataServiceHelper
                        .load(voucherIds.toArray(new Object[0]),EntityMetadataCache.getDataEntityType(VOUCHER_ENTITY));
                // The scan text is not kept across the dialog, so an empty string is passed.
                voucherHandle(voucherArray,"");
            }
        }
    }

    /**
     * Embeds the standard list of scan rows into the eafc_box_data_list container, replacing
     * whatever list was shown there, and forwards this page's "source" parameter as page_source.
     */
    private void showVoucherBoxListForm(ListFilterParameter listFilterParameter) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_box_data_list");
        Map<String,Object> params = new HashMap<>(4);
        params.put("page_source",this.getView().getFormShowParameter().getCustomParam("source"));
        lsp.setBillFormId(SCAN_ENTITY);
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParams(params);
        this.getView().showForm(lsp);
    }

    /**
     * Deletes every scan row stamped with this page's id as the page closes, so scans do not
     * outlive the page; with an empty page id no delete is issued.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String pageId = this.getView().getPageId();
        if(StringUtils.isNotEmpty(pageId)){
            QFilter filter=new QFilter("eafc_page_id","=",pageId);
            DeleteServiceHelper.delete(SCAN_ENTITY,filter.toArray());
        }
    }
}
