/*
 * Handles the storage-in bill list. On a successful submit, it stamps every entry row and bill
 * header with a storage status, counts, time and user. It then saves them and passes the same
 * status to related records through StorageManageService, all in one new transaction. It also
 * hides toolbar items according to a "billstatus" custom parameter and opens the source bill from
 * the apply-number hyperlink. For one selected row, it opens either a new message-notice form or a
 * message-notice list filtered by apply number. Closing the new-notice modal refreshes this list
 * through the "msgNew" callback id, and closing this list returns "close" to its parent.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.store.servicehelper.StorageManageService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 入库列表
 */
public class StorageInListPlugin extends AbstractCommonListPlugin {
    /**
     * One shared service instance, used by updateStorageStatus for every submitted bill.
     */
    StorageManageService manageService = new StorageManageService();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener of this list supplies billstatus as a custom parameter; when it is absent or
        // empty, all toolbar items keep their default visibility.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // The first status value hides only fpy_recall, the second hides both fpy_recall and
        // fpy_confirm, and any other value changes nothing.
        if (status.equals(FpyStorageInConstant.Billstatus.VAR_1.getValue())) {
            this.getView().setVisible(false, "fpy_recall");
        } else if (status.equals(FpyStorageInConstant.Billstatus.VAR_2.getValue())) {
            this.getView().setVisible(false, "fpy_recall", "fpy_confirm");
        }
    }

    /**
     * 提交更新状态
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the submit operation is handled, and only the ids that succeeded are used, so rows
        // whose submit failed are left untouched.
        if ("submit".equals(formOperate.getOperateKey())) {
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            if (CollectionUtils.isNotEmpty(pkIds)) {
                // Reloads the full bills, including their entryentity rows, because the header
                // fields and each entry must be changed and saved.
                DynamicObject[] objects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("fpy_storage_in"));
                if (objects == null || objects.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("选择的数据异常，根据id查询不到单据信息", "StorageInListPlugin_0", "eafc-store", new Object[0]));
                    return;
                }
                List<DynamicObject> updateList = new ArrayList<>(objects.length);
                for (DynamicObject obj : objects) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject item : items) {
                        // Every entry row gets the same storage status, whatever status it had
                        // before.
                        item.set("fpy_storage_status", FpyStorageInConstant.FpyStorageStatus.VAR_1.getValue());
                    }
                    // Both counts are set to the number of entry rows, so a bill with 3 entries
                    // gets 3 and 3, and a bill with no entries gets 0 and 0.
                    obj.set("fpy_total_amount", items.size());
                    obj.set("fpy_storage_in_amount", items.size());
                    obj.set("fpy_store_time", new Date());
                    obj.set("fpy_store_user", RequestContext.get().getUserId());
                    updateList.add(obj);
                }
                if (updateList.size() > 0) {
                    // The save and the related-record update run in their own new transaction. If
                    // either throws, the transaction is marked for rollback so neither change
                    // persists, and the exception is rethrown so the failure reaches the caller.
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                            updateStorageStatus(updateList);
                        } catch (Exception e) {
                            tx.markRollback();
                            throw e;
                        }
                    }
                }
            }
        }
    }

    /**
     * For each bill, collects fpy_related_id from every entry row in order, keeping duplicates,
     * and passes them with the bill's carrier type and the storage status to the service. Bills
     * with no entry rows are skipped.
     */
    public void updateStorageStatus(List<DynamicObject> updateList) {
        for (DynamicObject obj : updateList) {
            DynamicObjectCollection items = obj.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            List<Long> relateIdList = items.stream().map(v -> v.getLong("fpy_related_id")).collect(Collectors.toList());
            manageService.updateStorageStatus(relateIdList, obj.getString("fpy_carrier_type"), FpyStorageInConstant.FpyStorageStatus.VAR_1.getValue());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Sends "close" back to the parent view before closing, so the parent's closed callback
        // receives this value.
        this.getView().returnDataToParent("close");
    }

    /**
     * Only clicks on fpy_apply_no are intercepted. The current row's source bill is opened, and
     * the event is cancelled so the default link handling does not also run.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String name = args.getFieldName();
        if (StringUtils.equals(name, "fpy_apply_no")) {
            ListSelectedRow listSelectedRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            showDetail(listSelectedRow.getPrimaryKeyValue());
            args.setCancel(true);
        }
    }

    /**
     * 弹出 窗体 给站内信 赋值
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "fpy_recall":
            case "fpy_recall_notice":
                // Both toolbar keys share the same row checks and data loading; showMsgInfoPage
                // then chooses the form by key.
                showMsgInfoPage(itemKey);
                break;
            default:
                break;
        }
    }

    /**
     * 此方法用于 弹出一个站内信窗口进行编辑
     * @param itemKey
     */
    public void showMsgInfoPage(String itemKey) {
        // Exactly one selected row is required; zero or several rows only show a tip and stop.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据！", "StorageInListPlugin_1", "eafc-store", new Object[0]));
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据！", "StorageInListPlugin_2", "eafc-store", new Object[0]));
            return;
        }
        // 先获取关联的申请单号
        Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
        // The applicant is a reference field, so its id is read from the referenced object.
        DynamicObject storageInObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_storage_in");
        String applyNo = storageInObj.getString("fpy_apply_no");
        String storeType = storageInObj.getString("fpy_store_type");
        Date givebackDate = storageInObj.getDate("fpy_giveback_date");
        Long applicantId = storageInObj.getDynamicObject("fpy_applicant").getLong("id");
        // 借阅类的通知关联借阅单号为该申请编号的借阅管理记录
        if (FpyStorageInConstant.FpyStoreType.VAR_4.getValue().equals(storeType)) {
            // Only the new-notice form receives pkValue. Depending on the store type, it holds
            // either the storage-in bill id or the id of the matching borrow record; the list page
            // uses only applyNo.
            pkValue = BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", "id", new QFilter("eafc_borrow_no", "=", applyNo).toArray()).getPkValue();
        }
        if (itemKey.equals("fpy_recall")) {
            openMsgNewPage(applyNo, storeType, givebackDate, pkValue, applicantId);
        } else if (itemKey.equals("fpy_recall_notice")) {
            openMsgListPage(applyNo);
        }

    }

    /**
     * 此方法用于弹出新的站内信窗口
     * @param applyNo
     * @param storeType
     * @param givebackDate
     * @param pkValue
     * @param applicantId
     */
    public void openMsgNewPage(String applyNo, String storeType, Date givebackDate, Object pkValue, Long applicantId) {
        // Opens the notice bill as a modal in add-new status.
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId("fpy_message_notice");
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setStatus(OperationStatus.ADDNEW);

        //其余参数赋值
        bsp.setCustomParam("applyNo", applyNo);
        bsp.setCustomParam("storeType", storeType);
        // The giveback date is passed as a string formatted by DateUtils rather than as a Date.
        bsp.setCustomParam("givebackDate", DateUtils.format(givebackDate));
        bsp.setCustomParam("pkValue", pkValue);
        bsp.setCustomParam("applicantId", applicantId);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        bsp.getOpenStyle().setInlineStyleCss(styleCss);
        // The "msgNew" action id is what closedCallBack matches to refresh this list after the
        // notice form closes.
        bsp.setCloseCallBack(new CloseCallBack(this, "msgNew"));
        getView().showForm(bsp);
    }

    /**
     * 此方法用于弹出 站内信列表界面处理
     * @param applyNo
     */
    public void openMsgListPage(String applyNo) {
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        // Uses the generic list form to show fpy_message_notice bills.
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_message_notice");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // A null action id means closing this list does not match "msgNew" and so triggers no
        // refresh.
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        lsp.setShowTitle(true);
        lsp.setHasRight(true);

        //过滤条件
        QFilter filter = new QFilter("fpy_apply_no", "=", applyNo);
        // Restricts the list to notices whose apply number equals the selected bill's.
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(lsp);
    }

    /**
     * Finds the source bill through the store type. The enum entry for that type supplies the
     * entity and the field to search, and the bill whose search field equals the apply number is
     * opened as a modal. The method returns silently if the storage-in bill, its apply number or
     * the source bill is missing.
     */
    public void showDetail(Object pkValue) {
        DynamicObject storageInObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_storage_in");
        if (storageInObj == null) {
            return;
        }
        String applyNo = storageInObj.getString("fpy_apply_no");
        if (StringUtils.isEmpty(applyNo)) {
            return;
        }
        String storeType = storageInObj.getString("fpy_store_type");
        // The same enum lookup is done twice, once for the entity name and once for the search
        // field.
        String entityName = FpyStorageManageConstant.FpyStoreTypeForm.getEnumByValue(storeType).getEntityName();
        String searchField = FpyStorageManageConstant.FpyStoreTypeForm.getEnumByValue(storeType).getSearchField();
        QFilter qFilter = new QFilter(searchField, "=", applyNo);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id", qFilter.toArray());
        if (dynamicObject == null) {
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setFormId(entityName);
        billShowParameter.setPkId(dynamicObject.get("id"));
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id is compared case-insensitively, so only the new-notice modal set with
        // "msgNew" causes a refresh.
        if ("msgNew".equalsIgnoreCase(event.getActionId())) {
            this.getView().invokeOperation("refresh");
        }

    }
}
