/*
 * A form plugin for a storage-management bill whose entry rows list carriers to be taken out of
 * storage. On submit, beforeDoOperation first calls beforeStorageOut, which copies the status of
 * related documents into both the saved bill and the on-screen rows. It then validates the out
 * flags, rejects the submit while fpy_storage_in records for the same apply number are open, and
 * writes counts, time and user. After a successful submit, confirm trims the saved bill to its
 * marked rows and updates related documents and in-storage records in one new transaction.
 * saveNewOutStorage moves the unmarked rows into a fresh bill, and the remark and cancel
 * operations toggle the flag on the selected grid rows.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.servicehelper.StorageOutServiceHelper;
import kd.eafc.store.servicehelper.StorageManageService;

public class StorageManageFormPlugin extends AbstractCommonFormPlugin {

    // 实体名称
    private static final String ENTITY_NAME = "fpy_storage_manage";

    /**
     * Shared service instance, used only by confirm to update the status of related documents and
     * to register bills in storage-in.
     */
    StorageManageService manageService = new StorageManageService();

    // region 重写方法

    @Override
    protected List<String> getListenerCustomKeys() {
        // A new empty list is returned on every call, so this plugin adds no custom listener keys.
        return new ArrayList<>();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the submit operation is handled. Any failed check cancels it through args.setCancel
        // and shows a notification. The status sync runs first so that the already-out check below
        // sees the latest statuses.
        FormOperate formOperate = (FormOperate) args.getSource();
        // 提交
        if ("submit".equals(formOperate.getOperateKey())) {
            // 提交时，先同步关联单据中已出库的状态
            beforeStorageOut();
            // 标记出库数量
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showErrorNotification(ResManager.loadKDString("出库明细不能为空", "StorageManageFormPlugin_0", "eafc-store"));
                args.setCancel(true);
                return;
            }
            // Counts rows whose out flag is VAR_1. For example, with 5 rows of which 3 are flagged
            // VAR_1, markAmount is 3, so fpy_storage_out_amount becomes 3 and fpy_total_amount
            // becomes 5.
            long markAmount = entryentity.stream().filter(item -> item.getString("fpy_storage_out_flag").equals(FpyStorageManageConstant.FpyStorageOutFlag.VAR_1.getValue())).count();
            if (markAmount == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先标记要出库的数据", "StorageManageFormPlugin_1", "eafc-store"));
                args.setCancel(true);
                return;
            }

            // 校验是否有已出库的数据
            long checkAmount = entryentity.stream().filter(item -> item.getString("fpy_storage_out_flag").equals(FpyStorageManageConstant.FpyStorageOutFlag.VAR_1.getValue()) && FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue().equals(item.getString("fpy_storage_status"))).count();
            if (checkAmount > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("标记出库的明细数据，存在已出库的数据，请先确认归还或取消标记出库", "StorageManageFormPlugin_2", "eafc-store"));
                args.setCancel(true);
                return;
            }

            // 校验是否存在已出库中的实物，不允许直接确认出库
            String applyNo = (String) this.getModel().getValue("fpy_apply_no");
            // With a null or empty apply number the open storage-in check is skipped entirely.
            if (applyNo != null && !applyNo.isEmpty()) {
                // Any fpy_storage_in record with the same apply number and a billstatus other than
                // "2" blocks the submit.
                QFilter storageInFilter = new QFilter("fpy_apply_no", "=", applyNo).and("billstatus", "!=", FpyStorageInConstant.Billstatus.VAR_2.getValue());
                boolean hasUnreturned = ORM.create().exists("fpy_storage_in", storageInFilter.toArray());
                if (hasUnreturned) {
                    this.getView().showErrorNotification(ResManager.loadKDString("存在已出库中的实物，请确认归还后再进行确认出库", "StorageManageFormPlugin_5", "eafc-store"));
                    args.setCancel(true);
                    return;
                }
            }

            // The stream count is a long and is narrowed to int for the field.
            this.getModel().setValue("fpy_storage_out_amount", (int) markAmount);
            this.getModel().setValue("fpy_total_amount", entryentity.getRowCount());
            this.getModel().setValue("fpy_store_time", new Date());
            this.getModel().setValue("fpy_store_user", RequestContext.get().getUserId());
        }
    }

    /**
     * 提交前将关联单据中已出库的状态同步到明细
     */
    public void beforeStorageOut() {
        // 获取载体类型
        String type = (String) this.getModel().getValue("fpy_carrier_type");
        // 根据类型获取对应的实体名称
        String entityName = FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(type).getEntityName();
        // A carrier type with no mapped entity has no related documents, so there is nothing to
        // sync.
        if (entityName == null) {
            return;
        }
        // 获取将要出库的关联单据ID，组成list
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The IDs come from every on-screen row, flagged or not, so statuses are synced for the
        // whole entry list.
        List<Long> relatedIdList = entryEntity.stream().map(item -> item.getLong("fpy_related_id")).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(relatedIdList.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        // Only related documents whose own fpy_storage_status is VAR_2 are kept.
        List<Long> outStorageIds = Arrays.stream(dynamicObjects).filter(item -> item.getString("fpy_storage_status").equals(FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue())).map(item -> item.getLong("id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(outStorageIds)) {
            return;
        }
        // 将已出库的关联数据在已保存的单据明细中标记为已出库
        Object pkId = this.getModel().getDataEntity().getPkValue();
        // Loads the persisted bill by primary key, so the status change is written to the stored
        // copy rather than only to the form model.
        DynamicObject storageObj = BusinessDataServiceHelper.loadSingle(pkId, ENTITY_NAME);
        DynamicObjectCollection itemCollection = storageObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(itemCollection)) {
            return;
        }
        // 遍历
        for (DynamicObject item : itemCollection) {
            if (outStorageIds.contains(item.getLong("fpy_related_id"))) {
                item.set("fpy_storage_status", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
            }
        }
        // This save happens before the validation checks run, so the synced statuses persist even
        // if the submit is then cancelled.
        SaveServiceHelper.save(new DynamicObject[]{storageObj});
        // 刷新单据出库状态
        for (int i = 0; i < entryEntity.size(); i++) {
            Long value = (Long) this.getModel().getValue("fpy_related_id", i);
            if (outStorageIds.contains(value)) {
                this.getModel().setValue("fpy_storage_status", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue(), i);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Failed operations, or operations with no result, trigger no follow-up work.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            // 提交成功后确认出库
            case "submit":
                this.confirm(operationResult);
                break;
            case "remark":
            case "cancel":
                this.handleStorageOutFlag(operateKey);
                break;
            case "batchprint":
                this.batchPrint();
                break;
            default:
                break;
        }
    }

    // endregion

    // 批量打印
    private void batchPrint() {

    }

    // 标记 or 取消标记出库
    private void handleStorageOutFlag(String operateKey) {
        // Only the form model is changed here. Remark sets the flag to VAR_1 and cancel sets it to
        // VAR_2, and nothing is saved until the bill is saved or submitted.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的数据", "StorageManageFormPlugin_3", "eafc-store"));
            return;
        }

        if (selectRows != null && selectRows.length > 0) {
            for (int selectRow : selectRows) {
                if (operateKey.equals("remark")) {
                    this.getModel().setValue("fpy_storage_out_flag", FpyStorageManageConstant.FpyStorageOutFlag.VAR_1.getValue(), selectRow);
                } else if (operateKey.equals("cancel")) {
                    this.getModel().setValue("fpy_storage_out_flag", FpyStorageManageConstant.FpyStorageOutFlag.VAR_2.getValue(), selectRow);
                }
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("处理成功", "StorageManageFormPlugin_4", "eafc-store"));
    }

    public void confirm(OperationResult operationResult) {
        // Only the first successful primary key is processed, so one bill is confirmed per submit.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        Object pkValue = successPkIds.get(0);
        DynamicObject storageObj = BusinessDataServiceHelper.loadSingle(pkValue, ENTITY_NAME);
        String manuscript = storageObj.getString("fpy_manuscript");
        String giveBack = storageObj.getString("fpy_giveback");
        // 只处理标记为出库的明细，其他的数据需要生成一张新的单据，用于将剩余的数据进行确认出库
        DynamicObjectCollection entityCollection = storageObj.getDynamicObjectCollection("entryentity");
        // Collects the rows flagged VAR_2, which are moved into a new bill by saveNewOutStorage.
        DynamicObjectCollection notOutCollection = new DynamicObjectCollection();
        // 将出库的关联单据id，存到list中
        List<Long> relateIdList = new ArrayList<>();
        // The explicit iterator allows rows to be removed while looping. Any row whose flag is not
        // VAR_2, including a null flag, stays in the saved bill.
        Iterator<DynamicObject> iterator = entityCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String outFlag = dynamicObject.getString("fpy_storage_out_flag");
            if (FpyStorageManageConstant.FpyStorageOutFlag.VAR_2.getValue().equals(outFlag)) {
                notOutCollection.add(dynamicObject);
                iterator.remove();
                continue;
            }
            // 底稿类型为 VAR_1 时，将剩余明细的出库状态改为已出库
            if (manuscript.equals(FpyStorageManageConstant.FpyManuscript.VAR_1.getValue())) {
                dynamicObject.set("fpy_storage_status", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
                relateIdList.add(dynamicObject.getLong("fpy_related_id"));
            }
        }
        // 更新减少了数据后的数据
        storageObj.set("fpy_total_amount", entityCollection.size());
        storageObj.set("fpy_storage_out_amount", entityCollection.size());
        storageObj.set("fpy_store_time", new Date());
        storageObj.set("fpy_store_user", RequestContext.get().getUserId());

        // All steps share one new transaction. Any exception marks it for rollback and is
        // rethrown, so the trimmed bill, the related-status update, the storage-in record and the
        // new bill are committed together or not at all.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{storageObj});
                if (manuscript.equals(FpyStorageManageConstant.FpyManuscript.VAR_1.getValue())){
                    // 修改关联单据的出库状态为已出库
                    manageService.updateStorageStatus(relateIdList, storageObj.getString("fpy_carrier_type"), FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
                }
                // 只有需要归还的单据添加数据到在库管理
                if (giveBack.equals(FpyStorageManageConstant.FpyGiveback.VAR_1.getValue())) {
                    // 调取接口，将该单据添加到在库中
                    manageService.saveStorageIn(Collections.singletonList(storageObj));
                }
                // Runs inside the same transaction, so if saving the leftover bill fails, the
                // trimmed bill is rolled back too.
                this.saveNewOutStorage(storageObj, notOutCollection);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

        // Reloads the form after the commit so it shows the trimmed bill and its new counts.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 当明细中存在未标记出库的数据时，另存一张新的单据保存该部分数据，并将这些明细标记为出库
     */
    public void saveNewOutStorage(DynamicObject storageObj, DynamicObjectCollection notOutCollection) {
        // When every row was marked, no leftover bill is created.
        if (notOutCollection.size() == 0) {
            return;
        }

        CloneUtils cloneUtils = new CloneUtils(false, true);
        // The clone keeps the original header values, and the lines below override those that must
        // differ.
        DynamicObject newStorageObj = (DynamicObject) cloneUtils.clone(storageObj);

        // One generated batch number serves as both the batch number and the bill number of the
        // new bill.
        String batchNo = StorageOutServiceHelper.getBatchNo();
        newStorageObj.set("fpy_batch_no", batchNo);
        newStorageObj.set("billno", batchNo);
        // The new bill gets bill status VAR_1 and an out amount of zero. Its storage time and user
        // are cleared, so it carries none of the confirmed bill's storage data.
        newStorageObj.set("billstatus", FpyStorageManageConstant.Billstatus.VAR_1.getValue());
        newStorageObj.set("fpy_total_amount", notOutCollection.size());
        newStorageObj.set("fpy_storage_out_amount", 0);
        newStorageObj.set("fpy_store_time", null);
        newStorageObj.set("fpy_store_user", null);
        newStorageObj.set("createtime", new Date());

        DynamicObjectCollection newEntityCollection = newStorageObj.getDynamicObjectCollection("entryentity");
        // The cloned entries are cleared and rebuilt from the leftover rows, copying the listed
        // fields one by one. Each row is flagged VAR_1, so submitting the new bill passes the
        // "nothing marked" check without re-marking.
        newEntityCollection.clear();
        for (DynamicObject dynamicObject : notOutCollection) {
            DynamicObject item = newEntityCollection.addNew();
            item.set("fpy_box_no", dynamicObject.getString("fpy_box_no"));
            item.set("fpy_box_name", dynamicObject.getString("fpy_box_name"));
            item.set("fpy_archivenum", dynamicObject.getString("fpy_archivenum"));
            item.set("fpy_volume_name", dynamicObject.getString("fpy_volume_name"));
            item.set("fpy_file_sign", dynamicObject.getString("fpy_file_sign"));
            item.set("fpy_volume_amount", dynamicObject.getInt("fpy_volume_amount"));
            item.set("fpy_bill_amount", dynamicObject.getInt("fpy_bill_amount"));
            item.set("fpy_shelf_location_obj", dynamicObject.getDynamicObject("fpy_shelf_location_obj"));
            item.set("fpy_related_id", dynamicObject.getLong("fpy_related_id"));
            item.set("fpy_storage_status", dynamicObject.getString("fpy_storage_status"));
            item.set("fpy_storage_out_flag", FpyStorageManageConstant.FpyStorageOutFlag.VAR_1.getValue());
        }

        // Called only from confirm, so this save belongs to confirm's transaction.
        SaveServiceHelper.save(new DynamicObject[]{newStorageObj});
    }
}
