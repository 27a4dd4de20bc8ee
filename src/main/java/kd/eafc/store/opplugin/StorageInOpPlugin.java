/*
 * Marks borrowing records as returned when qualifying storage-in bills are submitted. In
 * beforeExecuteOperationTransaction the plugin keeps the ids of the qualifying bills in
 * pendingSyncIds, and beginOperationTransaction reloads those bills and gathers their application
 * numbers. From those numbers the static sync marks the matching borrow applications, borrow
 * management records and extension applications as returned, fills in return dates and overdue
 * days, and lowers the archive borrow counts. The static entry point is shared with
 * StorageManageOpPlugin.
 */
package kd.eafc.store.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.enums.aruse.BorrowStatusEnum;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.EafcUtil;

/**
 * 入库单操作插件
 * <p>
 * 入库单提交时，将关联的借阅申请、借阅管理及延期申请状态同步为已归还。
 * </p>
 */
public class StorageInOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Ids of the submitted bills that passed the filter, written before the transaction and read
     * in beginOperationTransaction; it stays null until a submit runs.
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
        if (!"submit".equals(optKey)) {
            return;
        }
        // 仅入库类型为 VAR_4 且单据状态为 VAR_1 或 VAR_3 的入库单参与借阅状态同步
        DynamicObject[] objects = e.getDataEntities();
        // Only ids are kept here; the bills are reloaded by id once the transaction begins.
        pendingSyncIds = Arrays.stream(objects)
                .filter(obj -> FpyStorageInConstant.FpyStoreType.VAR_4.getValue().equals(obj.getString("fpy_store_type")) &&
                        (FpyStorageInConstant.Billstatus.VAR_1.getValue().equals(obj.getString("billstatus"))
                                || FpyStorageInConstant.Billstatus.VAR_3.getValue().equals(obj.getString("billstatus"))))
                .map(obj -> obj.get("id"))
                .collect(Collectors.toList());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        if (!"submit".equals(optKey)) {
            return;
        }
        if (pendingSyncIds == null || pendingSyncIds.isEmpty()) {
            return;
        }
        // Reloads the filtered bills in full by id so that fpy_apply_no can be read from them.
        DynamicObject[] syncObjects = BusinessDataServiceHelper.load(
                pendingSyncIds.toArray(),
                FpyStorageInConstant.DT);
        if (syncObjects == null || syncObjects.length <= 0) {
            return;
        }

        syncBorrowReturnStatus(Arrays.asList(syncObjects));
    }

    /**
     * 入库归还后同步借阅申请状态为已归还、借阅管理的归还日期与逾期天数、档案管理状态借阅次数减计、借阅延期申请状态
     */
    private void syncBorrowReturnStatus(List<DynamicObject> storageInList) {
        // Null and empty application numbers are dropped and duplicates removed, so bills carrying
        // "A", "A" and null give the list ["A"].
        List<String> applyNos = storageInList.stream()
                .map(obj -> obj.getString("fpy_apply_no"))
                .filter(no -> no != null && !no.isEmpty())
                .distinct()
                .collect(Collectors.toList());
        syncBorrowReturnStatusByApplyNos(applyNos);
    }

    /**
     * 根据申请编号列表同步借阅申请状态、借阅管理的归还日期与逾期天数、档案管理状态借阅次数减计、借阅延期申请状态
     */
    public static void syncBorrowReturnStatusByApplyNos(List<String> applyNos) {
        // The list must not be null; an empty list changes nothing.
        if (applyNos.isEmpty()) {
            return;
        }

        // Loads the three entry collections as well, because getArchiveIdsFromBorrowApply picks
        // one of them by borrow way.
        QFilter applyFilter = new QFilter("eafc_borrow_no", "in", applyNos);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load(
                "eafc_aruse_borrow_apply",
                "id,eafc_borrow_no,billstatus,eafc_end_time,eafc_borrow_type,eafc_borrow_way,eafc_entryentity.eafc_relation_fid1,eafc_eafc_entryentity.eafc_relation_fid2,eafc_entry_cb.eafc_relation_fid_cb",
                applyFilter.toArray());
        // With no matching application the method returns before the management records are even
        // loaded.
        if (borrowApplies == null || borrowApplies.length == 0) {
            return;
        }

        QFilter manageFilter = new QFilter("eafc_borrow_no", "in", applyNos);
        // Management records are matched by the same borrow numbers and may come back null, which
        // the code below allows for.
        DynamicObject[] borrowManages = BusinessDataServiceHelper.load(
                "fpy_borrow_manage",
                "id,eafc_borrow_no,billstatus,eafc_end_time,eafc_slippage,eafc_return_date",
                manageFilter.toArray());

        // One timestamp serves as the return date and as the base for overdue days on every record
        // in this call.
        Date now = new Date();
        List<DynamicObject> applyUpdateList = new ArrayList<>(borrowApplies.length);
        List<DynamicObject> manageUpdateList = new ArrayList<>(borrowManages != null ? borrowManages.length : 10);
        List<DynamicObject> extendsUpdateList = new ArrayList<>(borrowApplies.length);

        for (DynamicObject apply : borrowApplies) {
            String borrowNo = apply.getString("eafc_borrow_no");
            // An application already returned was counted down then, so it is left as it is.
            if (BorrowStatusEnum.RETURNED.getStatus().equals(apply.getString("billstatus"))) {
                continue;
            }

            // 申请单标记为已归还，并减少关联档案的借阅次数
            apply.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
            applyUpdateList.add(apply);
            // Archive counts are lowered right away, before the application itself is saved; a
            // failure in there is swallowed, so the status change still goes ahead.
            syncArchiveMgmtStatusOnReturn(apply);

            // 延期处理时，延期申请单状态同步为已归还
            boolean hasExtends = QueryServiceHelper.exists("eafc_aruse_borrow_apply",
                    new QFilter("originally_eafc_borrow_no", "=", borrowNo).toArray());
            if (hasExtends) {
                DynamicObject[] extendsApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                        "id,billstatus", new QFilter("originally_eafc_borrow_no", "=", borrowNo).toArray());
                for (DynamicObject ext : extendsApplies) {
                    String extStatus = ext.getString("billstatus");
                    // Only approved, overdue or due extensions are switched to returned; any other
                    // status is left unchanged.
                    if (BorrowStatusEnum.APPROVED.getStatus().equals(extStatus)
                            || BorrowStatusEnum.OVERDUE.getStatus().equals(extStatus)
                            || BorrowStatusEnum.DUE.getStatus().equals(extStatus)) {
                        ext.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                        extendsUpdateList.add(ext);
                    }
                }
            }
        }

        if (borrowManages != null) {
            for (DynamicObject manage : borrowManages) {
                // Records already returned keep their earlier return date and overdue days.
                if (BorrowStatusEnum.RETURNED.getStatus().equals(manage.getString("billstatus"))) {
                    continue;
                }
                manage.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                manage.set("eafc_return_date", now);
                Date endTime = manage.getDate("eafc_end_time");
                if (endTime != null) {
                    // Overdue days are rounded from elapsed milliseconds, so an end time 2.6 days
                    // ago gives 3 and one 1.4 days ago gives 1; an end time in the future gives a
                    // negative value, which is stored as 0.
                    long diffMs = now.getTime() - endTime.getTime();
                    int days = Math.round(diffMs / (24.0f * 60 * 60 * 1000));
                    manage.set("eafc_slippage", days > 0 ? days : 0);
                } else {
                    manage.set("eafc_slippage", 0);
                }
                manageUpdateList.add(manage);
            }
        }

        // Saves run in three batches, first applications, then management records, then
        // extensions, and each batch is skipped when empty.
        if (!applyUpdateList.isEmpty()) {
            SaveServiceHelper.save(applyUpdateList.toArray(new DynamicObject[0]));
        }
        if (!manageUpdateList.isEmpty()) {
            SaveServiceHelper.save(manageUpdateList.toArray(new DynamicObject[0]));
        }
        if (!extendsUpdateList.isEmpty()) {
            SaveServiceHelper.save(extendsUpdateList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 归还时减少档案管理状态的借阅次数
     */
    private static void syncArchiveMgmtStatusOnReturn(DynamicObject borrowApply) {
        // Any exception while adjusting counts is caught and ignored, so the caller's status
        // updates and saves are not interrupted.
        try {
            String borrowWay = borrowApply.getString("eafc_borrow_way");
            List<Long> archiveIds = getArchiveIdsFromBorrowApply(borrowApply, borrowWay);

            Set<Long> volumeIdsToRecalc = new HashSet<>();
            for (Long archiveId : archiveIds) {
                // Borrow way "2" treats each id as a volume; every other value treats it as a
                // file.
                String archiveType = "2".equals(borrowWay)
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                ArchiveMgmtStatusServiceHelper.decrementBorrowCount(archiveId, archiveType);

                if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                    // Returning a volume also lowers the count of every file inside it.
                    for (Long fileId : ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(archiveId)) {
                        ArchiveMgmtStatusServiceHelper.decrementBorrowCount(fileId,
                                EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
                    }
                } else {
                    // Returning a file queues its parent volume so the volume status can be
                    // recalculated.
                    Long volumeId = getVolumeIdByFileId(archiveId);
                    if (volumeId != null) {
                        volumeIdsToRecalc.add(volumeId);
                    }
                }
            }
            if (!volumeIdsToRecalc.isEmpty()) {
                // The set means each volume is recalculated once, even when several of its files
                // were returned.
                ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
            }
        } catch (Exception e) {
            // 不阻断主流程
        }
    }

    /**
     * Reads archive ids from the entry collection that matches the borrow way: "1" uses
     * eafc_entryentity, "2" uses eafc_eafc_entryentity and any other value uses eafc_entry_cb,
     * each with its own id field; rows with a null id are skipped and a missing collection gives
     * an empty list.
     */
    private static List<Long> getArchiveIdsFromBorrowApply(DynamicObject borrowApply, String borrowWay) {
        List<Long> archiveIds = new ArrayList<>();
        String entryKey = "1".equals(borrowWay) ? "eafc_entryentity"
                : "2".equals(borrowWay) ? "eafc_eafc_entryentity"
                        : "eafc_entry_cb";
        String fidField = "1".equals(borrowWay) ? "eafc_relation_fid1"
                : "2".equals(borrowWay) ? "eafc_relation_fid2"
                        : "eafc_relation_fid_cb";
        DynamicObjectCollection entries = borrowApply.getDynamicObjectCollection(entryKey);
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Object fid = entry.get(fidField);
                if (fid != null) {
                    // The id is parsed from its string form, so a value that is not numeric throws
                    // here and ends up in the caller's catch.
                    archiveIds.add(Long.valueOf(fid.toString()));
                }
            }
        }
        return archiveIds;
    }

    /**
     * Looks up the volume that a file bill is linked to through eafc_volume_relationid in
     * eafc_base_bill.
     */
    private static Long getVolumeIdByFileId(Long fileId) {
        DynamicObject bill = QueryServiceHelper.queryOne(
                "eafc_base_bill", "eafc_volume_relationid",
                new QFilter[]{ new QFilter("id", "=", fileId) });
        if (bill == null) {
            return null;
        }
        Object volumeId = bill.get("eafc_volume_relationid");
        if (volumeId == null) {
            return null;
        }
        long id = Long.parseLong(volumeId.toString());
        // A zero or negative id counts as no volume, the same as a missing row or a null field.
        return id > 0 ? Long.valueOf(id) : null;
    }
}
