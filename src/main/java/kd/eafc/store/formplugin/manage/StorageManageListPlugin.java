/*
 * Drives the list of storage-manage bills ("fpy_storage_manage"): it hides toolbar buttons
 * according to the "billstatus" passed in, confirms storage-out for the selected bills, and opens
 * the matching source bill when the apply number is clicked. On "batch_submit", beforeStorageOut
 * first copies the out status of related carrier bills onto the entries and saves them, then
 * batchSubmit reloads the bills, checks them, and saves the ones that pass. Inside one new
 * transaction it then marks the related source bills through updateStorageStatus and creates
 * storage-in bills. All problems are gathered into one comma-separated message that showMessage
 * shows, and manageService is the only shared state.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.store.servicehelper.StorageManageService;

import org.apache.commons.lang3.StringUtils;

public class StorageManageListPlugin extends AbstractCommonListPlugin{

    /**
     * One service instance per plugin, used both to mark related source bills and to create
     * storage-in bills.
     */
    StorageManageService manageService = new StorageManageService();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the custom parameter is missing or empty, or matches none of the three values
        // below, every button stays visible.
        String status = (String) getView().getFormShowParameter().getCustomParam("billstatus");
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // VAR_1 hides only the invalid-view button, VAR_2 hides batch submit, invalid and
        // invalid-view, and VAR_3 hides batch submit and invalid.
        if (status.equals(FpyStorageManageConstant.Billstatus.VAR_1.getValue())) {
            getView().setVisible(false, "tblinvalidview");
        } else if (status.equals(FpyStorageManageConstant.Billstatus.VAR_2.getValue())) {// 已出库
            getView().setVisible(false, "tblbatchsubmit", "tblinvalid", "tblinvalidview");
        } else if (status.equals(FpyStorageManageConstant.Billstatus.VAR_3.getValue())) {
            getView().setVisible(false, "tblbatchsubmit", "tblinvalid");
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Only batch_submit is intercepted; every other operation passes through untouched after
        // the parent handler.
        if ("batch_submit".equals(formOperate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "StorageManageListPlugin_0", "eafc-store", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            // 选中范围内进行修正
            beforeStorageOut(primaryKeyValues);
            // batchSubmit cancels args whenever it has something to report, so the operation only
            // goes on when every selected bill was confirmed without any message.
            batchSubmit(primaryKeyValues, args);
        }
    }

    /**
     * Returns through args: it cancels the operation when the bills cannot be loaded or when any
     * bill was skipped or rejected by the save.
     */
    private void batchSubmit(Object[] pks, BeforeDoOperationEventArgs args) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("fpy_storage_manage"));
        if (objects == null || objects.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("选择的数据异常，根据id查询不到单据信息", "StorageManageListPlugin_1", "eafc-store", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 错误的提示消息
        StringBuilder message = new StringBuilder();
        List<DynamicObject> updateList = new ArrayList<>();
        List<DynamicObject> storageInList = new ArrayList<>();
        // A bill that fails either check is skipped with a message and keeps its stored values;
        // only bills that pass both are changed in memory and queued.
        for (DynamicObject obj : objects) {
            String applyNo = obj.getString("fpy_apply_no");
            if (applyNo != null && !applyNo.isEmpty()) {
                // Any storage-in bill for this apply number whose billstatus is not "2" blocks the
                // bill. Its entries are not checked.
                QFilter storageInFilter = new QFilter("fpy_apply_no", "=", applyNo).and("billstatus", "!=", FpyStorageInConstant.Billstatus.VAR_2.getValue());
                // A single existing row is enough, so an apply number with one open storage-in
                // bill blocks every manage bill that carries it.
                boolean hasUnreturned = ORM.create().exists("fpy_storage_in", storageInFilter.toArray());
                if (hasUnreturned) {
                    message.append(String.format(ResManager.loadKDString("批次号:%s存在已出库中的实物，请确认归还后再进行确认出库", "StorageManageListPlugin_5", "eafc-store", new Object[0]), obj.getString("fpy_batch_no")));
                    // The comma is the separator that showMessage splits on to turn this text back
                    // into separate entries.
                    message.append(",");
                    // 跳过后续的明细的检查
                    continue;
                }
            }
            DynamicObjectCollection items = obj.getDynamicObjectCollection("entryentity");
            // 若存在任一明细的状态为已出库，则给出提示，整个单据跳过不修改状态
            boolean hasOutEntry = items.stream().anyMatch(v -> v.getString("fpy_storage_status").equals(FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue()));
            if (hasOutEntry) {
                message.append(String.format(ResManager.loadKDString("批次号:%s含有状态为已出库的明细数据，请先确认归还或取消标记出库", "StorageManageListPlugin_2", "eafc-store", new Object[0]), obj.getString("fpy_batch_no")));
                message.append(",");
            } else {
                obj.set("billstatus", FpyStorageManageConstant.Billstatus.VAR_2.getValue());
                // Both counts are set to the number of entries, so a bill with 3 entries gets a
                // total of 3 and an out amount of 3.
                obj.set("fpy_total_amount", items.size());
                obj.set("fpy_storage_out_amount", items.size());
                obj.set("fpy_store_time", new Date());
                obj.set("fpy_store_user", RequestContext.get().getUserId());
                String manuscript = obj.getString("fpy_manuscript");
                // 需要给对应的原始单据做标识时，明细状态置为已出库
                if (manuscript.equals(FpyStorageManageConstant.FpyManuscript.VAR_1.getValue())) {
                    items.forEach(item -> item.set("fpy_storage_status", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue()));
                }
                updateList.add(obj);
                String giveback = obj.getString("fpy_giveback");
                // Only bills whose giveback is VAR_1 get a storage-in bill, and every bill in
                // storageInList is also in updateList.
                if (giveback.equals(FpyStorageManageConstant.FpyGiveback.VAR_1.getValue())) {
                    storageInList.add(obj);
                }
            }
        }
        // Stays empty when no bill reached the save, and is passed to showMessage as the success
        // list.
        List<Object> successPkIds = new ArrayList<>();
        // requiresNew opens a transaction of its own: the save, the status marking and the
        // storage-in creation commit or roll back together, and any exception is rethrown after
        // the rollback is marked.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (!updateList.isEmpty()) {
                    OperationResult optResult = OperationServiceHelper.executeOperate(
                            "save", "fpy_storage_manage",
                            updateList.toArray(new DynamicObject[0]),
                            OperateOption.create());
                    successPkIds = optResult.getSuccessPkIds();
                    // Bills the save rejected are reported, and their related bills and storage-in bills are left alone.
                    optResult.getAllErrorOrValidateInfo().forEach(info -> message.append(info.getMessage()).append(","));
                    updateList.removeIf(obj -> !optResult.getSuccessPkIds().contains(obj.getPkValue()));
                    storageInList.removeIf(obj -> !optResult.getSuccessPkIds().contains(obj.getPkValue()));
                    // 更新状态
                    updateStorageStatus(updateList);
                }
                // 需归还的生成入库单
                if (!storageInList.isEmpty()) {
                    // Since storageInList is a subset of updateList, this only runs after a save
                    // that succeeded for at least one returnable bill.
                    manageService.saveStorageIn(storageInList);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

        // Any message at all, even when some bills were saved, cancels the operation and skips the
        // refresh; bills already committed stay saved.
        if (StringUtils.isNotEmpty(message.toString())) {
            // pks.length is reported as the bill count, so the result dialog counts skipped bills
            // as well.
            showMessage(ResManager.loadKDString("出库确认", "StorageManageListPlugin_3", "eafc-store", new Object[0]), message.toString(), pks.length, successPkIds);
            args.setCancel(true);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("出库确认成功", "StorageManageListPlugin_4", "eafc-store", new Object[0]));
            getView().invokeOperation("refresh");
        }
    }
    /**
     * 由于出库单据存在可以分多次出库，那么可能存在其他任务已经出库的情况，在进行确认出库时需要修正下列表中的状态
     * @param pks 主键
     */
    public void beforeStorageOut(Object[] pks){
        // Per bill, when its carrier type maps to an entity, the related bills named by the
        // entries' fpy_related_id are loaded. Each entry whose related bill has the out status is
        // set to out. For example, with related ids 11, 12 and 13 and only 12 out, just that entry
        // changes. A bill is saved only if at least one related bill is out, even when its entries
        // already had that status.
        DynamicObject[] objects = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("fpy_storage_manage"));
        if (objects != null && objects.length > 0) {
            List<DynamicObject> updateList = new ArrayList<>();
            for (DynamicObject obj : objects) {
                String type = obj.getString("fpy_carrier_type");
                String entityName = FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(type).getEntityName();
                if (entityName != null) {
                    DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryEntity)) {
                        List<Long> relatedIdList = entryEntity.stream().map(item -> item.getLong("fpy_related_id")).collect(Collectors.toList());
                        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(relatedIdList.toArray(), EntityMetadataCache.getDataEntityType(entityName));
                        // Related bills are matched back to entries by comparing their id with
                        // fpy_related_id.
                        List<Long> outStorageIds = Arrays.stream(dynamicObjects).filter(item -> item.getString("fpy_storage_status").equals(FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue())).map(item -> item.getLong("id")).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(outStorageIds)) {
                            for (DynamicObject item : entryEntity) {
                                if (outStorageIds.contains(item.getLong("fpy_related_id"))) {
                                    item.set("fpy_storage_status", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
                                }
                            }
                            updateList.add(obj);
                        }
                    }
                }
            }

            if (!CollectionUtils.isEmpty(updateList)) {
                // This save runs before and outside the transaction that batchSubmit opens, so
                // these corrections stay even if batchSubmit later rolls back.
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }

        }
    }

    /**
     * Called inside batchSubmit's transaction with only the bills that were saved. Bills with no
     * entries, or whose manuscript is not VAR_1, are left out, and each other bill sends all its
     * related ids and carrier type to the service in one call.
     */
    public void updateStorageStatus(List<DynamicObject> updateList) {
        for (DynamicObject obj : updateList) {
            String manuscript = obj.getString("fpy_manuscript");
            DynamicObjectCollection items = obj.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(items) && manuscript.equals(FpyStorageManageConstant.FpyManuscript.VAR_1.getValue())) {
                List<Long> relateIdList = items.stream().map(v -> v.getLong("fpy_related_id")).collect(Collectors.toList());
                manageService.updateStorageStatus(relateIdList, obj.getString("fpy_carrier_type"), FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent form receives "close" whenever this list is closed.
        getView().returnDataToParent("close");
    }

    /**
     * String.split drops trailing empty pieces, so "A," gives one entry and is shown as a plain
     * tip with the full text, while "A,B," gives two entries and opens a result dialog with each
     * piece as a warning under the given title.
     */
    public void showMessage(String title, String message, int totalNum, List<Object> successPkIds) {
        String[] messages = message.split(",");
        if (StringUtils.isEmpty(message)) {
            return;
        }
        if (messages.length == 1) {
            getView().showTipNotification(message);
        } else {
            getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage("");
            for (String msg : messages) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setMessage(msg);
                errorInfo.setTitle(title);
                operationResult.addErrorInfo(errorInfo);
            }
            operationResult.setShowMessage(false);
            // Success ids are set only when at least one bill was saved; otherwise the result
            // carries the bill count and the warnings alone.
            operationResult.setBillCount(totalNum);
            if (successPkIds.size() > 0) {
                operationResult.setSuccessPkIds(successPkIds);
            }
            getView().showOperationResult(operationResult, title);
        }
    }
    /**
     * 列表超链点击事件
     *
     * @param args 超链点击参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String name = args.getFieldName();
        // Only the apply-number link is handled, and cancelling it stops the default handling of
        // the click on that field.
        if (StringUtils.equals(name, "fpy_apply_no")) {
            ListSelectedRow listSelectedRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            showDetail(listSelectedRow.getPrimaryKeyValue());
            args.setCancel(true);
        }
    }

    /**
     * 查看明细
     *
     */
    public void showDetail(Object pkValue){
        // The store type of the manage bill selects both the entity to open and the field to
        // search by; the first bill of that entity whose search field equals the apply number
        // opens in a modal window. The method returns quietly when the manage bill, its apply
        // number or that match is missing.
        DynamicObject manageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_storage_manage");
        if (manageObj == null) {
            return;
        }
        String applyNo = manageObj.getString("fpy_apply_no");
        if (StringUtils.isEmpty(applyNo)) {
            return;
        }
        String storeType = manageObj.getString("fpy_store_type");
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
        getView().showForm(billShowParameter);
    }
}
