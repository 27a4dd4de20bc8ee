/*
 * Moves a storage status through a hierarchy of boxes, volumes and file-level bills, and creates
 * storage-in bills. updateStorageStatus loads the carriers by id and dispatches on carrier type.
 * Each updater sets the status on its own records. Children then take it unconditionally, and
 * parents take it only when a check method passes. Bills link to boxes both through their eafc_box
 * field and through the eafc_bill_box relation entity, and every updater that reaches boxes from
 * bills follows both links. Bill changes go through VolumeUtil.syncBaseBillData, while boxes and
 * volumes use SaveServiceHelper.update. saveStorageIn builds one bill per request, numbered by
 * getBatchNo from a per-day counter in a distributed cache.
 */
package kd.eafc.store.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;

public class StorageManageService {

    private static Log logger = LogFactory.getLog(StorageManageService.class);

    /**
     * The distributed cache in the "eafc" region holds the per-day counters behind getBatchNo, so
     * concurrent callers draw from one shared sequence.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * 更新库存状态
     *
     * @param ids           载体id
     * @param carrierType   载体类型
     * @param storageStatus 库存状态
     */
    public void updateStorageStatus(List<Long> ids, String carrierType, String storageStatus) {
        // The carrier type picks the entity that the ids are loaded from; a null entity name ends
        // the call without changes.
        final String entityName = FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(carrierType).getEntityName();
        if (entityName == null) {
            return;
        }
        final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            // 检查数据是否存在
            return;
        }
        // 判断类型 联动更新库存状态
        if (carrierType.equals(FpyStorageManageConstant.FpyCarrierType.VAR_1.getValue())) {
            updateBoxStorageStatus(dynamicObjects, storageStatus);
        } else if (carrierType.equals(FpyStorageManageConstant.FpyCarrierType.VAR_2.getValue())) {
            updateVolumeStorageStatus(dynamicObjects, storageStatus);
        } else if (carrierType.equals(FpyStorageManageConstant.FpyCarrierType.VAR_3.getValue())) {
            updateBaseBillStorageStatus(dynamicObjects, storageStatus);
        }

    }

    public void updateBoxStorageStatus(DynamicObject[] boxDynamicObjects, String storageStatus) {
        Arrays.stream(boxDynamicObjects).forEach(box->box.set("fpy_storage_status", storageStatus));
        SaveServiceHelper.update(boxDynamicObjects);

        //更新盒子下的案卷库存状态
        List<Object> boxIds = Arrays.stream(boxDynamicObjects).map(box -> box.getPkValue()).collect(Collectors.toList());
        // Volumes are matched by their eafc_box reference and saved with SaveServiceHelper.update,
        // as the boxes were, with no check on the other contents of the box.
        QFilter volumeFilter = new QFilter("eafc_box", "in", boxIds);
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"), volumeFilter.toArray());
        if (volumes != null && volumes.length > 0) {
            Arrays.stream(volumes).forEach(volume -> volume.set("fpy_storage_status", storageStatus));
            SaveServiceHelper.update(volumes);
        }

        //更新盒子下的档号级单据的库存状态
        QFilter baseBillFilter = new QFilter("eafc_box", "in", boxIds);
        // Bills placed directly in a box carry it in eafc_box; they are written through
        // VolumeUtil.syncBaseBillData, not through a save call.
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), baseBillFilter.toArray());
        if (baseBills != null && baseBills.length > 0) {
            Arrays.stream(baseBills).forEach(baseBill -> baseBill.set("fpy_storage_status", storageStatus));
            // volume下的档号级单据明细同步
            VolumeUtil.syncBaseBillData(baseBills);
        }

        //更新盒子下的档号级单据的库存状态（盒子组卷）
        QFilter baseBillRelationFilter = new QFilter("eafc_boxid", "in", boxIds);
        DynamicObject[] billBoxRecords = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_billid", baseBillRelationFilter.toArray());
        List<Long> relationBillIds = Arrays.stream(billBoxRecords).map(obj -> obj.getLong("eafc_billid")).collect(Collectors.toList());
        DynamicObject[] relationBaseBills = BusinessDataServiceHelper.load(relationBillIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (relationBaseBills != null && relationBaseBills.length > 0) {
            Arrays.stream(relationBaseBills).forEach(relationBaseBill -> relationBaseBill.set("fpy_storage_status", storageStatus));
            // volume下的档号级单据明细同步
            VolumeUtil.syncBaseBillData(relationBaseBills);
        }
    }

    public void updateVolumeStorageStatus(DynamicObject[] volumeDynamicObjects, String storageStatus) {
        // Volumes are saved before their boxes are checked, so checkBoxTotalStorageIn, which
        // reloads volumes from storage, already sees the new status.
        Arrays.stream(volumeDynamicObjects).forEach(volume -> volume.set("fpy_storage_status", storageStatus));
        SaveServiceHelper.update(volumeDynamicObjects);

        //更新案卷盒下盒子的库存状态
        List<Object> boxIds = Arrays.stream(volumeDynamicObjects).map(volume -> volume.getLong("eafc_box")).collect(Collectors.toList());
        DynamicObject[] boxes = BusinessDataServiceHelper.load(boxIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
        if (boxes != null && boxes.length > 0) {
            for (DynamicObject box : boxes) {
                if(checkBoxTotalStorageIn(box.getPkValue(), storageStatus)){
                    box.set("fpy_storage_status", storageStatus);
                }
            }
            SaveServiceHelper.update(boxes);
        }

        //更新案卷下的档号级单据的库存状态
        List<Object> volumeIds = Arrays.stream(volumeDynamicObjects).map(volume -> volume.getPkValue()).collect(Collectors.toList());
        // Bills under these volumes are matched on eafc_volume_relationid and follow
        // unconditionally.
        QFilter baseBillFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), baseBillFilter.toArray());
        if (baseBills != null && baseBills.length > 0) {
            Arrays.stream(baseBills).forEach(baseBill -> baseBill.set("fpy_storage_status", storageStatus));
            // volume下的档号级单据明细同步
            VolumeUtil.syncBaseBillData(baseBills);
        }
    }

    public void updateBaseBillStorageStatus(DynamicObject[] baseBillDynamicObjects, String storageStatus) {
        Arrays.stream(baseBillDynamicObjects).forEach(baseBill->baseBill.set("fpy_storage_status", storageStatus));
        // Bills are set and synced before the parent checks below, and those checks reload bills
        // from storage, so they read whatever this sync stored.
        VolumeUtil.syncBaseBillData(baseBillDynamicObjects);

        //更新单据下的案卷的库存状态
        List<Object> volumeIds = Arrays.stream(baseBillDynamicObjects).map(baseBill -> baseBill.getLong("eafc_volume_relationid")).collect(Collectors.toList());
        DynamicObject[] volumes = BusinessDataServiceHelper.load(volumeIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (volumes != null && volumes.length > 0) {
            for (DynamicObject volume : volumes) {
                // Unlike the box checks, checkVolumeTotalStorageInByBaseBill passes a volume that
                // has no bills.
                if(checkVolumeTotalStorageInByBaseBill(volume.getPkValue(), storageStatus)){
                    volume.set("fpy_storage_status", storageStatus);
                }
            }
            SaveServiceHelper.update(volumes);
        }

        //更新案卷盒下的盒子的库存状态
        List<Object> boxIds = Arrays.stream(baseBillDynamicObjects).map(baseBill -> baseBill.getLong("eafc_box")).collect(Collectors.toList());
        DynamicObject[] boxes = BusinessDataServiceHelper.load(boxIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
        if (boxes != null && boxes.length > 0) {
            for (DynamicObject box : boxes) {
                if(checkBoxTotalStorageIn(box.getPkValue(), storageStatus)){
                    box.set("fpy_storage_status", storageStatus);
                }
            }
            SaveServiceHelper.update(boxes);
        }

        //更新组卷下的盒子的库存状态
        List<Long> billIds = Arrays.stream(baseBillDynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList());
        // The relation rows are matched on the bills' own id. Collecting box ids into a set loads
        // each linked box once, even when several bills share it.
        QFilter qFilter = new QFilter("eafc_billid", "in", billIds);
        DynamicObject[] relationBox = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_boxid", qFilter.toArray());
        Set<Long> boxIdSet = Arrays.stream(relationBox).map(obj -> obj.getLong("eafc_boxid")).collect(Collectors.toSet());
        DynamicObject[] relationBoxObj = BusinessDataServiceHelper.load(boxIdSet.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
        if (relationBoxObj != null && relationBoxObj.length > 0) {
            for (DynamicObject box : relationBoxObj) {
                if(checkBoxTotalStorageIn(box.getPkValue(), storageStatus)){
                    box.set("fpy_storage_status", storageStatus);
                }
            }
            SaveServiceHelper.update(relationBoxObj);
        }
    }

    /**
     * 判断盒子是否全部入库
     * 1. 通过盒子下案卷状态判断
     * 2. 通过盒子下档号级单据状态判断
     *
     * @param boxId         盒子id
     * @param storageStatus 库存状态
     * @return 是否全部入库
     */
    public boolean checkBoxTotalStorageIn(Object boxId, String storageStatus) {
        // 1. 通过盒子下案卷状态判断
        boolean volumeIn = checkBoxTotalStorageInByVolume(boxId, storageStatus);
        // A box passes if either all its volumes or all its linked bills pass. A box with no
        // volumes falls through to the bill check, and a box with no linked bills fails there.
        if (volumeIn) {
            return true;
        }
        // 2. 通过盒子下档号级单据状态判断
        boolean baseBillIn = checkBoxTotalStorageInByBaseBill(boxId, storageStatus);
        return baseBillIn;
    }

    /**
     * 判断盒子是否全部入库
     * 1. 通过盒子下案卷状态判断
     *
     * @param boxId         盒子id
     * @param storageStatus 库存状态
     * @return 是否全部入库
     */
    public boolean checkBoxTotalStorageInByVolume(Object boxId, String storageStatus) {
        // A status equal to FpyStorageStatus.VAR_2 passes at once, with no query. Any other status
        // passes only when no volume still holds VAR_2, whichever status is being applied.
        if(storageStatus.equals(FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())){
            return true;
        }
        //1.查询盒下的案卷
        //查询案卷信息
        QFilter volumeFilter = new QFilter("eafc_box", "=", boxId);
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"), volumeFilter.toArray());
        // Having no volumes counts as not passing here, as having no linked bills does in the
        // box's bill check.
        if(volumes.length == 0){
            return false;
        }
        for (DynamicObject volume : volumes) {
            // The first volume found still holding VAR_2 fails the box. For example, three volumes
            // of which one holds VAR_2 give false.
            if(volume.getString("fpy_storage_status").equals(FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())){
                return false;
            }
        }
        return true;
    }

    /**
     * 判断盒子是否全部入库
     * 1. 通过盒子下档号级单据状态判断
     *
     * @param boxId         盒子id
     * @param storageStatus 库存状态
     * @return 是否全部入库
     */
    public boolean checkBoxTotalStorageInByBaseBill(Object boxId, String storageStatus) {
        // VAR_2 passes at once here too, without reading the relation table.
        if(storageStatus.equals(FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())){
            return true;
        }
        //1.查询所有盒下的档号级单据
        //1.1 通过中间表查
        QFilter qFilter = new QFilter("eafc_boxid", "=", boxId);
        DynamicObject[] billBoxRecords = BusinessDataServiceHelper.load("eafc_bill_box","eafc_billid", qFilter.toArray());
        // A box with no relation rows fails. Otherwise every linked bill is loaded by id, and one
        // bill still holding VAR_2 fails the box.
        if(billBoxRecords.length == 0){
            return false;
        }
        List<Long> billIds = Arrays.stream(billBoxRecords).map(item -> item.getLong("eafc_billid")).collect(Collectors.toList());
        DynamicObject[] baseBills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        for (DynamicObject baseBill : baseBills) {
            if(baseBill.getString("fpy_storage_status").equals(FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())){
                return false;
            }
        }
        return true;
    }


    /**
     * 判断案卷是否全部入库
     *
     * @param volumeId      案卷id
     * @param storageStatus 库存状态
     * @return 是否全部入库
     */
    public boolean checkVolumeTotalStorageInByBaseBill(Object volumeId, String storageStatus) {
        if(storageStatus.equals(FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())){
            return true;
        }
        //查询案卷下的档号级单据信息
        QFilter baseBillFilter = new QFilter("eafc_volume_relationid", "=", volumeId);
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), baseBillFilter.toArray());
        // There is no empty check here: a volume with no bills skips the loop and passes.
        for (DynamicObject baseBill : baseBills) {
            if(baseBill.getString("fpy_storage_status").equals(FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())){
                return false;
            }
        }
        return true;
    }


    /**
     * 保存入库单
     *
     * @param paramList 入库单参数
     */
    public void saveStorageIn(List<DynamicObject> paramList) {
        // A null or empty list saves nothing and draws no batch numbers.
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        // One storage-in bill is built per request, and all of them are saved together in a single
        // save call at the end.
        List<DynamicObject> saveList = new ArrayList<>(paramList.size());
        for (DynamicObject param : paramList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_storage_in");
            // Each bill draws its own number and uses it as both fpy_batch_no and billno. Bills
            // from one call get consecutive numbers only if no other caller draws in between.
            String batchNo = getBatchNo();
            dynamicObject.set("fpy_batch_no", batchNo);
            dynamicObject.set("billno", batchNo);
            // Bill status, recall status and each entry's storage-in flag are fixed to their VAR_1
            // constants, while the other header and entry fields are copied from the request.
            dynamicObject.set("billstatus", FpyStorageInConstant.Billstatus.VAR_1.getValue());
            dynamicObject.set("fpy_store_type", param.getString("fpy_store_type"));
            dynamicObject.set("fpy_carrier_type", param.getString("fpy_carrier_type"));
            dynamicObject.set("fpy_manuscript", param.getString("fpy_manuscript"));
            dynamicObject.set("fpy_store_reason", param.getString("fpy_store_reason"));
            dynamicObject.set("fpy_giveback", param.getString("fpy_giveback"));
            dynamicObject.set("fpy_giveback_date", param.getDate("fpy_giveback_date"));
            dynamicObject.set("fpy_applicant", param.getDynamicObject("fpy_applicant"));
            dynamicObject.set("eafc_arcorg", param.getDynamicObject("eafc_arcorg"));
            dynamicObject.set("fpy_apply_time", param.getDate("fpy_apply_time"));
            dynamicObject.set("fpy_total_amount", param.getInt("fpy_total_amount"));
            dynamicObject.set("fpy_remark", param.getString("fpy_remark"));
            dynamicObject.set("fpy_apply_no", param.getString("fpy_apply_no"));
            dynamicObject.set("fpy_recall_status", FpyStorageInConstant.FpyRecallStatus.VAR_1.getValue());
            DynamicObjectCollection paramItemCollection = param.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(paramItemCollection)) {
                // Entries are copied field by field into new rows of the new bill's entryentity; a
                // request without entries gives a bill with none.
                DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject itemDynamicObject : paramItemCollection) {
                    DynamicObject item = itemCollection.addNew();
                    item.set("fpy_box_no", itemDynamicObject.getString("fpy_box_no"));
                    item.set("fpy_box_name", itemDynamicObject.getString("fpy_box_name"));
                    item.set("fpy_archivenum", itemDynamicObject.getString("fpy_archivenum"));
                    item.set("fpy_volume_name", itemDynamicObject.getString("fpy_volume_name"));
                    item.set("fpy_file_sign", itemDynamicObject.getString("fpy_file_sign"));
                    item.set("fpy_volume_amount", itemDynamicObject.getInt("fpy_volume_amount"));
                    item.set("fpy_bill_amount", itemDynamicObject.getInt("fpy_bill_amount"));
                    item.set("fpy_shelf_location_obj", itemDynamicObject.getDynamicObject("fpy_shelf_location_obj"));
                    item.set("fpy_related_id", itemDynamicObject.getLong("fpy_related_id"));
                    item.set("fpy_storage_status", itemDynamicObject.getString("fpy_storage_status"));
                    item.set("fpy_storage_in_flag", FpyStorageInConstant.FpyStorageInFlag.VAR_1.getValue());
                }
            }
            saveList.add(dynamicObject);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }


    public static String getBatchNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // incrBy returns the value after adding, so a day's first call yields 1. The key includes
        // the date, so each day counts from its own key.
        long incr = CACHE.incrBy("store:in:no" + date, 1);
        // 过期时长：1天
        CACHE.expireAfter("store:in:no" + date, 60 * 60 * 24);
        // The count is padded to four digits: date string D with count 7 gives RK_D0007, and a
        // count above 9999 widens to five digits.
        return String.format("RK_%s%04d", date, incr);
    }

}
