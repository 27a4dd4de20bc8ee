/*
 * A scheduled task that, on each run, voids overdue storage-management records and then overdue
 * storage-in records. Both passes use the same pattern: they load rows whose status and giveback
 * flag equal the first constant values and whose giveback date is at or before now, set the status
 * to the third status value, and update them. Voided storage-management records of borrow type
 * then drive a sync. Their apply numbers select borrow applications and borrow ledger rows, which
 * are marked returned. Ledger rows also get a return date and an overdue-day count. Follow-on
 * applications that point back to the original borrow number are marked returned as well. If the
 * first pass throws, the second does not run in that execution.
 */
package kd.eafc.store.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.enums.aruse.BorrowStatusEnum;
import kd.eafc.common.util.EafcUtil;

public class StorageOutAutoInvalidTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(StorageOutAutoInvalidTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramters) throws KDException {
        //出库记录自动作废
        storageOutAutoInvalid();

        //入库到期未出库 自动作废
        storageInAutoInvalid();
    }

    //出库记录自动作废
    public void storageOutAutoInvalid(){
        logger.info("StorageOutAutoInvalid start 1");
        // The cutoff is the current time at each run, so a record whose giveback date equals the
        // run instant is already included.
        QFilter qFilter = new QFilter("billstatus","=", FpyStorageManageConstant.Billstatus.VAR_1.getValue())
                .and(new QFilter("fpy_giveback","=", FpyStorageManageConstant.FpyGiveback.VAR_1.getValue()))
                .and(new QFilter("fpy_giveback_date","<=", new Date()));

        // Every field listed by EafcUtil.getAllFieldSql is loaded, so the borrow filter below can
        // read fpy_store_type and fpy_apply_no from these same objects without another query.
        DynamicObject[] expires = BusinessDataServiceHelper.load("fpy_storage_manage",
                EafcUtil.getAllFieldSql("fpy_storage_manage"),qFilter.toArray());
        // Returning here also skips the borrow sync, which only works on records voided in this
        // run.
        if(expires==null||expires.length==0) {
            return;
        }

        for (DynamicObject expire : expires) {
            expire.set("billstatus",FpyStorageManageConstant.Billstatus.VAR_3.getValue());
            expire.set("fpy_invalid_reason",ResManager.loadKDString("到期未出库，系统自动作废", "StorageOutAutoInvalidTask_0", "eafc-store"));
        }
        int num = expires.length;

        // The storage records are updated before the borrow sync starts, so they stay voided even
        // if the sync throws afterwards.
        SaveServiceHelper.update(expires);
        logger.info("StorageOutAutoInvalid end, num={}", num);

        //借用类型的记录到期时，回填借用申请单和借用台账的借用状态
        List<DynamicObject> borrowExpires = Arrays.stream(expires).filter(obj -> FpyStorageManageConstant.FpyStoreType.BORROW.getValue().equals(obj.getString("fpy_store_type"))).collect(Collectors.toList());
        if(!borrowExpires.isEmpty()){
            syncBorrowReturnStatus(borrowExpires);
        }
    }

    //同步更新借用归还状态并计算逾期天数
    private void syncBorrowReturnStatus(List<DynamicObject> storageManageList){
        // 获取关联的借用编号
        List<String> applyNos = storageManageList.stream().map(obj -> obj.getString("fpy_apply_no")).filter(no -> no != null && !no.isEmpty()).distinct().collect(Collectors.toList());
        if(applyNos.isEmpty()) {
            return;
        }
        // 查询借用申请单
        QFilter applyFilter = new QFilter("eafc_borrow_no", QCP.in, applyNos);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load(
                "eafc_aruse_borrow_apply",
                "id,eafc_borrow_no,billstatus,eafc_end_time", 
                applyFilter.toArray()
        );
        
        // With no matching application, the ledger rows are not loaded or updated either, even if
        // some exist.
        if(borrowApplies == null || borrowApplies.length == 0) {
            return;
        }
        // 查询借用台账
        QFilter manageFilter = new QFilter("eafc_borrow_no", QCP.in, applyNos);
        DynamicObject[] borrowManages = BusinessDataServiceHelper.load(
                "fpy_borrow_manage",
                "id,eafc_borrow_no,billstatus,eafc_end_time,eafc_slippage,eafc_return_date",
                manageFilter.toArray()
        );
        // 准备更新列表
        Date now = new Date();
        List<DynamicObject> applyUpdateList = new ArrayList<>(10);
        List<DynamicObject> manageUpdateList = new ArrayList<>(10);
        List<DynamicObject> extendsUpdateList = new ArrayList<>(10);
        // 更新借用申请单
        for (DynamicObject apply : borrowApplies) {
            String borrowNo = apply.getString("eafc_borrow_no");
            apply.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
            applyUpdateList.add(apply);

            // Each application costs an exists query plus a load, so the query count grows with
            // the number of applications.
            boolean hasExtends = QueryServiceHelper.exists("eafc_aruse_borrow_apply", new QFilter("originally_eafc_borrow_no", QCP.equals, borrowNo).toArray());
            if(hasExtends) {
              DynamicObject[] extendsApplies = BusinessDataServiceHelper.load(
                    "eafc_aruse_borrow_apply",
                    "id,billstatus", 
                    new QFilter("originally_eafc_borrow_no", QCP.equals, borrowNo).toArray()
              );
              for (DynamicObject ext : extendsApplies) {
                String extStatus = ext.getString("billstatus");
                // Only approved, overdue and due follow-on applications become returned, and any
                // other status is left as it is.
                if (BorrowStatusEnum.APPROVED.getStatus().equals(extStatus) ||
                    BorrowStatusEnum.OVERDUE.getStatus().equals(extStatus) ||
                    BorrowStatusEnum.DUE.getStatus().equals(extStatus)) {
                    ext.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                    extendsUpdateList.add(ext);
                }
              }
            }
        }
        // 更新借用台账
        if(borrowManages != null) {
            for (DynamicObject manage : borrowManages) {
                manage.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                manage.set("eafc_return_date", now);
                
                // 计算逾期天数
                Date endTime = manage.getDate("eafc_end_time");
                if(endTime != null) {
                    long diffMs = now.getTime() - endTime.getTime();
                    // Dividing by a float day length gives fractional days that are rounded to the
                    // nearest whole day. For example, 36 hours past the end time gives 1.5, which
                    // becomes 2, and a return before the end time gives a negative number, which
                    // is stored as 0.
                    int days = Math.round(diffMs / (1000 * 60 * 60 * 24F));
                    manage.set("eafc_slippage", days > 0 ? days : 0);
                } else {
                    manage.set("eafc_slippage", 0);
                }
                
                manageUpdateList.add(manage);
            }
        }
        
        // The three lists are saved separately, each only when non-empty, in the order
        // applications, ledger, follow-on applications.
        if(!applyUpdateList.isEmpty()) {
            SaveServiceHelper.save(applyUpdateList.toArray(new DynamicObject[0]));
        }
        if(!manageUpdateList.isEmpty()) {
            SaveServiceHelper.save(manageUpdateList.toArray(new DynamicObject[0]));
        }
        if(!extendsUpdateList.isEmpty()) {
            SaveServiceHelper.save(extendsUpdateList.toArray(new DynamicObject[0]));
        }
    }

    //入库到期未出库 自动作废
    public void storageInAutoInvalid(){
        logger.info("storageInAutoInvalid start");
        // The same overdue filter is used with the storage-in constants, but unlike the first pass
        // no invalid reason is written.
        QFilter qFilter = new QFilter("billstatus","=", FpyStorageInConstant.Billstatus.VAR_1.getValue())
                .and(new QFilter("fpy_giveback","=", FpyStorageInConstant.FpyGiveback.VAR_1.getValue()))
                .and(new QFilter("fpy_giveback_date","<=", new Date()))
       ;

        DynamicObject[] expires = BusinessDataServiceHelper.load("fpy_storage_in",
                EafcUtil.getAllFieldSql("fpy_storage_in"),qFilter.toArray());
        if(expires==null||expires.length==0) {
            return;
        }

        for (DynamicObject expire : expires) {
            expire.set("billstatus",FpyStorageInConstant.Billstatus.VAR_3.getValue());
        }
        int num = expires.length;

        SaveServiceHelper.update(expires);
        logger.info("storageInAutoInvalid end, num={}", num);
    }
}
