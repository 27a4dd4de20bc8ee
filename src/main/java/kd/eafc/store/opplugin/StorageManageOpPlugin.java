/*
 * Marks borrowing as returned when a storage management bill of borrow type is invalidated. Ids of
 * the borrow-type bills are captured before the transaction, and the bills are reloaded once it
 * begins. Their distinct application numbers are then passed to
 * StorageInOpPlugin.syncBorrowReturnStatusByApplyNos, which updates the applications, the
 * management records and the archive counts.
 */
package kd.eafc.store.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.util.EafcUtil;

/**
 * 入库管理操作插件
 * <p>
 * 入库管理作废时，若入库类型为借阅，
 * 则将关联的借阅申请状态同步为已归还，并同步借阅管理的归还日期与逾期天数、档案管理状态借阅次数减计。
 * </p>
 */
public class StorageManageOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Filled only by the "invalid" operation in beforeExecuteOperationTransaction and read in
     * beginOperationTransaction; null or empty means there is nothing to sync.
     */
    private List<Object> pendingSyncIds;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        EafcUtil.addFields(e, this.billEntityType);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        if (!"invalid".equals(optKey)) {
            return;
        }
        // 入库类型为借阅时才参与借阅申请状态同步
        DynamicObject[] objects = e.getDataEntities();
        pendingSyncIds = Arrays.stream(objects)
                .filter(obj -> FpyStorageManageConstant.FpyStoreType.BORROW.getValue()
                        .equals(obj.getString("fpy_store_type")))
                .map(obj -> obj.get("id"))
                .collect(Collectors.toList());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        if (!"invalid".equals(optKey)) {
            return;
        }
        if (pendingSyncIds == null || pendingSyncIds.isEmpty()) {
            return;
        }
        // Reloads the captured bills by id from FpyStorageManageConstant.DT so their application
        // numbers are available.
        DynamicObject[] syncObjects = BusinessDataServiceHelper.load(
                pendingSyncIds.toArray(),
                FpyStorageManageConstant.DT);
        if (syncObjects == null || syncObjects.length == 0) {
            return;
        }

        // Null and empty numbers are dropped and duplicates merged, so several bills sharing one
        // application sync it once.
        List<String> applyNos = Arrays.stream(syncObjects)
                .map(obj -> obj.getString("fpy_apply_no"))
                .filter(no -> no != null && !no.isEmpty())
                .distinct()
                .collect(Collectors.toList());

        // 借阅入库作废时：将关联借阅申请及延期申请状态同步为已归还，
        // 并同步借阅管理的归还日期与逾期天数、档案管理状态借阅次数减计
        StorageInOpPlugin.syncBorrowReturnStatusByApplyNos(applyNos);
    }
}
