/*
 * Maintains the borrow count and borrow status of archive management rows. It can lower one
 * archive's count and re-derive that archive's status. It can also recompute volumes' status from
 * the volume's own count plus the counts of the files it holds. Every read goes through
 * loadStatus, which filters on archive id and type together, and rows are only ever created here
 * for volumes.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;

/**
 * 档案管理状态服务
 * <p>
 * 每份档案（文件或案卷）在档案管理状态（eafc_archive_mgmt_status）中有一行：借阅次数 eafc_borrow_count
 * 为仍未归还的借阅数，借阅状态 eafc_borrow_status 为 "1" 未借出 / "2" 借阅中。
 * 文件的借阅状态只看自己的借阅次数；案卷的借阅状态在重算时还要看卷内文件。
 * </p>
 */
public class ArchiveMgmtStatusServiceHelper {

    /**
     * Field keys of eafc_archive_mgmt_status; loadStatus loads just these plus id, so a loaded row
     * carries only them when it is written back.
     */
    private static final String ENTITY = "eafc_archive_mgmt_status";
    private static final String ARCHIVE_ID = "eafc_archive_id";
    private static final String ARCHIVE_TYPE = "eafc_archive_type";
    private static final String BORROW_COUNT = "eafc_borrow_count";
    private static final String BORROW_STATUS = "eafc_borrow_status";

    /** 未借出 */
    private static final String NOT_BORROWED = "1";
    /** 借阅中 */
    private static final String BORROWED = "2";

    /**
     * 借阅次数减 1（不小于 0），并按剩余次数更新借阅状态；档案没有管理状态时不做任何事
     *
     * @param archiveId   档案id（文件为档号级单据id，案卷为案卷id）
     * @param archiveType EafcArchiveIntentConstant.ArchiveType 的取值
     */
    public static void decrementBorrowCount(Long archiveId, String archiveType) {
        // With a null id or type there is nothing to look up, so the call returns without
        // querying.
        if (archiveId == null || archiveType == null) {
            return;
        }
        DynamicObject status = loadStatus(archiveId, archiveType);
        if (status == null) {
            return;
        }
        int count = status.getInt(BORROW_COUNT);
        // Worked: count 3 becomes 2 with status 2; count 1 becomes 0 with status 1; a count
        // already at 0 stays 0 instead of going negative.
        int remaining = count > 0 ? count - 1 : 0;
        status.set(BORROW_COUNT, remaining);
        // The status comes only from this row's own count, even for a volume; a volume's files are
        // weighed only by batchRecalcVolumeStatus.
        status.set(BORROW_STATUS, remaining > 0 ? BORROWED : NOT_BORROWED);
        // The row was loaded, so it already exists and is updated rather than saved as new.
        SaveServiceHelper.update(status);
    }

    /**
     * 案卷内的文件：关联该案卷（eafc_volume_relationid）的档号级单据id
     *
     * @param volumeId 案卷id
     * @return 文件id，没有时为空列表
     */
    public static List<Long> getFileIdsInVolume(Long volumeId) {
        List<Long> fileIds = new ArrayList<>();
        if (volumeId == null) {
            return fileIds;
        }
        // Only the id column is queried; the list keeps whatever order the query returns.
        DynamicObjectCollection rows = QueryServiceHelper.query("eafc_base_bill", "id",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)});
        for (DynamicObject row : rows) {
            fileIds.add(row.getLong("id"));
        }
        return fileIds;
    }

    /**
     * 按卷内文件重算案卷的借阅状态：案卷自身或任一卷内文件仍有借阅次数时为借阅中，否则为未借出。
     * 案卷还没有管理状态时新建一行（借阅次数 0）。
     *
     * @param volumeIds 案卷id
     */
    public static void batchRecalcVolumeStatus(Set<Long> volumeIds) {
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        String volumeType = EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue();
        // Each volume costs its own load, file query, exists check and write; nothing is batched
        // across the set.
        for (Long volumeId : volumeIds) {
            if (volumeId == null) {
                continue;
            }
            DynamicObject status = loadStatus(volumeId, volumeType);
            // A volume without a row gets one here with count 0, so its status can still be
            // recorded from its files.
            boolean isNew = status == null;
            if (isNew) {
                status = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                status.set(ARCHIVE_ID, volumeId);
                status.set(ARCHIVE_TYPE, volumeType);
                status.set(BORROW_COUNT, 0);
            }
            // The file check runs only when the volume's own count is 0. Example: own count 0 and
            // one file with count 2 gives status 2; own count 0 and no file above 0 gives status
            // 1.
            boolean borrowed = status.getInt(BORROW_COUNT) > 0 || hasBorrowedFile(volumeId);
            status.set(BORROW_STATUS, borrowed ? BORROWED : NOT_BORROWED);
            // A new row is inserted with save; an existing one is written with update.
            if (isNew) {
                SaveServiceHelper.save(new DynamicObject[]{status});
            } else {
                SaveServiceHelper.update(status);
            }
        }
    }

    private static boolean hasBorrowedFile(Long volumeId) {
        List<Long> fileIds = getFileIdsInVolume(volumeId);
        // An empty volume has no borrowed file, and no in filter is built over an empty list.
        if (fileIds.isEmpty()) {
            return false;
        }
        // Only file-type rows for the volume's files with a count of at least 1 count as borrowed;
        // rows of another type that share those ids are ignored.
        QFilter filter = new QFilter(ARCHIVE_ID, "in", fileIds)
                .and(ARCHIVE_TYPE, "=", EafcArchiveIntentConstant.ArchiveType.FILE.getValue())
                .and(BORROW_COUNT, ">=", 1);
        // Only existence is asked for; the matching rows are not read.
        return QueryServiceHelper.exists(ENTITY, filter.toArray());
    }

    /**
     * Returns null when the archive has no row for that type; callers treat that as nothing to
     * decrement, or as a row to create.
     */
    private static DynamicObject loadStatus(Long archiveId, String archiveType) {
        QFilter filter = new QFilter(ARCHIVE_ID, "=", archiveId).and(ARCHIVE_TYPE, "=", archiveType);
        return BusinessDataServiceHelper.loadSingle(ENTITY,
                String.join(",", "id", ARCHIVE_ID, ARCHIVE_TYPE, BORROW_COUNT, BORROW_STATUS), filter.toArray());
    }
}
