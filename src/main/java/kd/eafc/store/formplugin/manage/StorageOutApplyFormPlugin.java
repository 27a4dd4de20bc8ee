/*
 * Runs the storage-out application form: it numbers new bills, lets the user pick boxes, volumes
 * or archive bills into the entry grid, and checks the bill before save and submit. A new bill
 * takes a per-day sequence number from a shared distributed cache counter. The "choice" operation
 * opens a modal list for the selected carrier type, and that list's close callback loads the
 * picked records and adds one entry row for each record not yet present. Save and submit are
 * cancelled when the giveback date or the entry rows are missing. Submit is also cancelled when
 * any picked record is already out of storage, and a message then lists the pending storage-in
 * numbers found through related borrow and storage-out bills.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

/**
 * 出库申请表单插件
 */
public class StorageOutApplyFormPlugin extends AbstractCommonFormPlugin implements HyperLinkClickListener {

    /* 分布式缓存，用于生成申请单号 */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");


    /**
     * Custom-param key of the volume ids passed to the volume view opened in hyperLinkClick.
     */
    public static final String PARAMS_VOLUMEIDS = "PARAMS_VOLUMEIDS";

    /**
     * Custom-param key under which hyperLinkClick passes the TYPE_ code from getInputFormType to
     * the volume tree view.
     */
    public static final String PARAMS_INPUT_FORMTYPE = "PARAMS_INPUT_FORMTYPE";


    /**
     * Close-callback id used when opening the volume view.
     */
    protected static final String VOLUME_DEAL_CLOSE_TAB = "VOLUME_DEAL_CLOSE_TAB";

    /**
     * Subscribes this plugin to hyperlink clicks on the entry grid so that hyperLinkClick receives
     * them; if the form has no "entryentity" control, no listener is added and links do nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * Builds a new empty list on each call, so this plugin adds no custom listener keys.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }


    /**
     * Writes the same generated number into both the application-number field and billno, so the
     * two always match on a new bill.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String applyNo = getApplyNo();
        getModel().setValue("fpy_store_out_no", applyNo);
        getModel().setValue("billno", applyNo);
    }


    /**
     * Counts per calendar day: the cache key includes the yyyyMMdd date, so each day starts a new
     * counter at 1. The key's expiry is reset to 24 hours on each call. A number is taken when the
     * form is created, even if the bill is never saved.
     */
    private String getApplyNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // 计数器+1
        long incr = CACHE.incrBy("storeout:apply:no" + date, 1);
        // 设置过期时间24小时
        CACHE.expireAfter("storeout:apply:no" + date, 24 * 60 * 60);
        // The %04d pads the counter to four digits: the 12th number of a day is "CKSQ_", then the
        // eight-digit date, then 0012. Past 9999 the padding does not cut digits, so the number
        // simply gets longer.
        return String.format("CKSQ_%s%04d", date, incr);
    }


    /**
     * Handles the close of the choice list opened by openChoicePage. No return data means nothing
     * was picked, so the method returns. Otherwise the returned primary keys and the action id go
     * to addBoxItem.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The action id here is the carrier form id that openChoicePage passed to CloseCallBack,
        // which is how addBoxItem knows which entity to load.
        Object[] pkArray = (Object[]) closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        addBoxItem(pkArray, actionId);
    }

    /**
     * Turns the carrier form id into an entity name, loads the picked records by primary key, and
     * adds one entry row per record whose id is not already held in some row's fpy_related_id.
     */
    private void addBoxItem(Object[] pkArray, String formId) {

        String entityName = FpyStorageOutConstant.CarrierTypeFormId.getEnumByFormId(formId).getEntityName();
        if (entityName == null) {
            return;
        }
        // A null or empty result means no rows are added.
        Map<Object, DynamicObject> itemMap = BusinessDataServiceHelper.loadFromCache(pkArray, entityName);
        if (itemMap == null || itemMap.isEmpty()) {
            return;
        }
        // The id set is built once before the loop. The map is keyed by primary key, so the loop
        // cannot meet the same record twice, and the set does not need updating as rows are added.
        Set<Object> idSet = getItemIdSet();
        for (DynamicObject value : itemMap.values()) {
            Object pk = value.getPkValue();
            if (idSet.contains(pk)) {
                continue;
            }
            setItemValues(formId, value);
        }
    }

    /**
     * Collects the fpy_related_id of each current entry row; a row without an id adds null to the
     * set.
     */
    private Set<Object> getItemIdSet() {
        DynamicObjectCollection entityCollection = getModel().getEntryEntity("entryentity");
        Set<Object> idSet = new HashSet<>();
        if (entityCollection != null) {
            for (DynamicObject row : entityCollection) {
                Object relatedId = row.get("fpy_related_id");
                idSet.add(relatedId);
            }
        }
        return idSet;
    }

    /**
     * Adds a new entry row and copies the shelf location, id and storage status that all carrier
     * types share. It then copies fields by form id: a box gives its own number, name and counts,
     * while a volume or bill gives its archive number and takes its box name from a separate box
     * lookup.
     */
    private void setItemValues(String formId, DynamicObject value) {
        int rowIndex = getModel().createNewEntryRow("entryentity");
        getModel().setValue("fpy_shelf_location_obj", value.getDynamicObject("eafc_shelf_location_obj"), rowIndex);
        getModel().setValue("fpy_related_id", value.getPkValue(), rowIndex);
        getModel().setValue("fpy_storage_status", value.getString("fpy_storage_status"), rowIndex);
        if (FpyStorageOutConstant.CarrierTypeFormId.BOX.getFormId().equals(formId)) {
            getModel().setValue("fpy_box_no", value.get("eafc_box_num"), rowIndex);
            getModel().setValue("fpy_box_name", value.get("eafc_box_name"), rowIndex);
            String bookNum = value.getString("eafc_book");
            // eafc_book is read as text. Empty text gives 0, "12" gives 12, and text that is not a
            // number makes Integer.parseInt throw NumberFormatException.
            getModel().setValue("fpy_volume_amount", StringUtils.isEmpty(bookNum) ? 0 : Integer.parseInt(bookNum), rowIndex);
            getModel().setValue("fpy_bill_amount", value.get("eafc_billcount"), rowIndex);
        } else if (FpyStorageOutConstant.CarrierTypeFormId.VOLUME.getFormId().equals(formId)) {
            getModel().setValue("fpy_archivenum", value.get("eafc_archivenum"), rowIndex);
            getModel().setValue("fpy_volume_name", value.get("eafc_volume_name"), rowIndex);
            getModel().setValue("fpy_bill_amount", value.get("eafc_filecount"), rowIndex);
            // The box name is not stored on the volume or bill, only the box id, so getBoxNameById
            // loads the box record to fetch it.
            String boxName = getBoxNameById(value.getLong("eafc_box"));
            getModel().setValue("fpy_box_name", boxName, rowIndex);
            getModel().setValue("fpy_box_no", value.get("eafc_boxnumber"), rowIndex);
        } else if (FpyStorageOutConstant.CarrierTypeFormId.BILL.getFormId().equals(formId)) {
            getModel().setValue("fpy_archivenum", value.get("eafc_archivenum"), rowIndex);
            getModel().setValue("fpy_file_sign", value.get("eafc_file_sign"), rowIndex);
            String boxName = getBoxNameById(value.getLong("eafc_box"));
            getModel().setValue("fpy_box_name", boxName, rowIndex);
            getModel().setValue("fpy_box_no", value.get("eafc_box_no"), rowIndex);
        }
    }

    /**
     * Returns null without querying when the id is null or 0. Otherwise it loads the whole box
     * record and returns null if no box exists for that id.
     */
    private String getBoxNameById(Long boxId) {
        if (boxId == null || boxId == 0) {
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("eafc_box_name");
    }


    /**
     * Checks in order that a carrier type and then an archive organisation are set, showing a tip
     * and stopping at the first one missing. Both values shape the list that openChoicePage opens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("choice".equals(operateKey)) {
            String carrierType = (String) this.getModel().getValue("fpy_carrier_type");
            if (StringUtils.isEmpty(carrierType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择载体形态", "StorageOutApplyFormPlugin_0", "eafc-store"));
                return;
            }
            DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
            if (arcOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择归档组织", "StorageOutApplyFormPlugin_1", "eafc-store"));
                return;
            }
            this.openChoicePage(carrierType);
        }
    }

    /**
     * Runs the checks only for save and submit, in this order: giveback date, non-empty entry,
     * then the submit-only storage-status check. Each failed check cancels the operation and
     * returns, so the user sees only the first problem.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("save".equals(formOperate.getOperateKey()) || "submit".equals(formOperate.getOperateKey())) {
            String giveBackFlag = (String) this.getModel().getValue("fpy_giveback");
            Object givebackDate = this.getModel().getValue("fpy_giveback_date");

            // The error text ties FpyGiveback.VAR_1 to the "needs to be returned" choice; with
            // that flag set, the due date is required.
            if (FpyStorageOutConstant.FpyGiveback.VAR_1.getValue().equals(giveBackFlag) && givebackDate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("选择需归还时，归还到期日期不能为空", "StorageOutApplyFormPlugin_2", "eafc-store"));
                args.setCancel(true);

                return;

            }


            int amount = this.getModel().getEntryRowCount("entryentity");
            if (amount == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择出库明细", "StorageOutApplyFormPlugin_3", "eafc-store"));
                args.setCancel(true);

                return;
            }
            // The out-of-storage check runs only on submit, so a draft with records already out
            // can still be saved.
            if ("submit".equals(formOperate.getOperateKey()) && checkOutStorage()) {
                args.setCancel(true);
                return;
            }
            // The row count is written only after every check passes, so a cancelled operation
            // leaves fpy_store_amount as it was; three rows give 3.
            this.getModel().setValue("fpy_store_amount", (amount));


        }
    }


        /**
         * 检查是否有出库档案
         */
    private boolean checkOutStorage(){
        // Each carrier-type block reloads the picked records from their own entity by
        // fpy_related_id. It keeps those whose storage status equals FpyStorageStatus.VAR_2, which
        // the messages describe as already out. If any remain, it shows them and returns true, so
        // the caller cancels submit. If no block finds any, the method returns false.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // 若carrierType为档案，档案需校验
        if(FpyStorageOutConstant.FpyCarrierType.VAR_3.getValue().equals(this.getModel().getValue("fpy_carrier_type"))){
            // For archive bills and volumes the related ids are read as Long; in the box block
            // below they are read as String.
            List<Long> billIds = Arrays.stream(entryentity.toArray(new DynamicObject[0])).map(item -> item.getLong("fpy_related_id")).collect(Collectors.toList());
            DynamicObject[] baseBills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            List<DynamicObject> stockFiles = Arrays.stream(baseBills).filter(item -> FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue().equals(item.getString("fpy_storage_status"))).collect(Collectors.toList());
            if (!stockFiles.isEmpty()) {
                 showMessage(ResManager.loadKDString("申请单提示", "StorageOutApplyFormPlugin_4", "eafc-store"),
                         ResManager.loadKDString("存在已出库实物原件，需确认原件归还入库后才可提交该申请，对应数据如下", "StorageOutApplyFormPlugin_5", "eafc-store"),stockFiles,"eafc_base_bill");
                return true;
            }
        }

        // 若carrierType为案卷，案卷需校验
        if(FpyStorageOutConstant.FpyCarrierType.VAR_2.getValue().equals(this.getModel().getValue("fpy_carrier_type"))){
            List<Long> volumeIds = Arrays.stream(entryentity.toArray(new DynamicObject[0])).map(item -> item.getLong("fpy_related_id")).collect(Collectors.toList());
            DynamicObject[] volumes = BusinessDataServiceHelper.load(volumeIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_volume"));
            List<DynamicObject> stockVolumes = Arrays.stream(volumes).filter(item -> FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue().equals(item.getString("fpy_storage_status"))).collect(Collectors.toList());
            if (!stockVolumes.isEmpty()) {
                showMessage(ResManager.loadKDString("申请单提示", "StorageOutApplyFormPlugin_4", "eafc-store"),
                        ResManager.loadKDString("存在已出库原件，需确认原件归还入库后才可提交该申请，对应数据如下", "StorageOutApplyFormPlugin_6", "eafc-store"),stockVolumes,"eafc_volume");
                return true;
            }
        }
        // 若carrierType为卷盒，卷盒需校验
        if(FpyStorageOutConstant.FpyCarrierType.VAR_1.getValue().equals(this.getModel().getValue("fpy_carrier_type"))){
            List<String> boxIds = Arrays.stream(entryentity.toArray(new DynamicObject[0])).map(item -> item.getString("fpy_related_id")).collect(Collectors.toList());
            DynamicObject[] boxObjs = BusinessDataServiceHelper.load(boxIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
            List<DynamicObject> stockBoxes = Arrays.stream(boxObjs).filter(item -> FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue().equals(item.getString("fpy_storage_status"))).collect(Collectors.toList());
            if (!stockBoxes.isEmpty()) {
                showMessage(ResManager.loadKDString("申请单提示", "StorageOutApplyFormPlugin_4", "eafc-store"),
                        ResManager.loadKDString("存在已出库实物原件，需确认原件归还入库后才可提交该申请，对应数据如下", "StorageOutApplyFormPlugin_5", "eafc-store"),stockBoxes,"eafc_voucher_soft_box");
                return true;
            }
        }
        return false;
    }
    /**
     * For each out-of-storage record, gathers related bill numbers: borrow applications for bills
     * and volumes, and storage-out applications for every type. It then looks for a storage-in
     * bill in status VAR_1 or VAR_3 whose fpy_apply_no is one of those numbers. Each record adds
     * one text line to a single dialog; a volume with no such storage-in bill is expanded into one
     * line per out-of-storage file it contains.
     */
    private void showMessage(String title, String message, List<DynamicObject> stockObjs,String entityName) {
        if(stockObjs.isEmpty()) return;
        StringBuilder result = new StringBuilder();
        for (DynamicObject stockObj : stockObjs) {
            // These three are rebuilt for each record, so numbers found for one record never
            // appear on another record's line; with no match, the line shows an empty number.
            String billNo = "";
            List<String> billNos = new ArrayList<>();
            QFilter borrowFilter = null;
            QFilter storageOutFilter = null;
        if ("eafc_base_bill".equals(entityName)){
            // The borrow filter compares against the id as text, while the storage-out filter
            // compares it as a long.
            borrowFilter = new QFilter("eafc_entryentity.eafc_relation_fid1", "=",stockObj.getString("id"));// 查询借阅申请单是否存在
            storageOutFilter = new QFilter("entryentity.fpy_related_id", "=", stockObj.getLong("id"));// 查询出库申请单是否存在
        }else if ("eafc_volume".equals(entityName)) {
            // Volumes are matched in borrow applications through a different entry path and
            // relation field than archive bills.
            borrowFilter =new QFilter("eafc_eafc_entryentity.eafc_relation_fid2", "=",stockObj.getString("id"));
            storageOutFilter = new QFilter("entryentity.fpy_related_id", "=", stockObj.getLong("id"));
        }else {
            storageOutFilter = new QFilter("entryentity.fpy_related_id", "=", stockObj.getLong("id"));
        }

        // Boxes have no borrow lookup, and their borrowFilter stays null, so this branch is limited to
        // the other two entities.
        if (!"eafc_voucher_soft_box".equals(entityName)) {
            DynamicObject[] borrowBills = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billno",
                    borrowFilter.toArray());
            if (borrowBills.length > 0) {
                List<String> borrowBillNos = Arrays.stream(borrowBills).map(obj -> obj.getString("billno")).collect(Collectors.toList());
                billNos.addAll(borrowBillNos);
            }

        }
            // Matches every storage-out application whose entry references this record, whatever
            // its bill status.
            DynamicObject[] storageOutBills = BusinessDataServiceHelper.load("fpy_storage_out", "id,billstatus,fpy_store_out_no", storageOutFilter.toArray());
            if (storageOutBills.length > 0) {
                List<String> storageOutNos = Arrays.stream(storageOutBills).map(obj -> obj.getString("fpy_store_out_no")).collect(Collectors.toList());
                billNos.addAll(storageOutNos);
            }
            // 查询关联的待入库单
            List<QFilter> storageInFilters = new ArrayList<>();
            // At record level a storage-in bill counts as pending in either of the two statuses
            // VAR_1 and VAR_3.
            List<String> billStatusValues = Arrays.asList(FpyStorageInConstant.Billstatus.VAR_1.getValue(), FpyStorageInConstant.Billstatus.VAR_3.getValue());
            storageInFilters.add(new QFilter("billstatus", "in", billStatusValues));
            storageInFilters.add(new QFilter("fpy_apply_no", "in", billNos));
            DynamicObject[] storageInBills = BusinessDataServiceHelper.load("fpy_storage_in", "fpy_apply_no",
                    storageInFilters.toArray(new QFilter[0]));
            if (storageInBills.length > 0) {
                // When several storage-in bills match, only the first one returned is reported.
                billNo = storageInBills[0].getString("fpy_apply_no");
            }
            // Each line left-pads the label to 20 characters and then adds the pending number: a
            // file with code "A01" and sign "S1" is labelled "A01_S1".
            if(entityName.equals("eafc_base_bill")) {
                String fileCode = stockObj.getString("eafc_file_code");
                String fileSign = stockObj.getString("eafc_file_sign");
                String combined = fileCode + "_" + fileSign;
                result.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "StorageOutApplyFormPlugin_7", "eafc-store"),combined,billNo));
            continue;

            }else if(entityName.equals("eafc_volume")){
                // A volume with no pending storage-in number is explained through its files
                // instead. The files are those whose eafc_volume_relationid equals the volume's
                // eafc_relation_fid2 and whose own status is out.
                if (StringUtil.isEmpty(billNo)){
                    QFilter outOfStoreFilter = new QFilter("fpy_storage_status", "=", FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue());
                    QFilter volumeFilter =new QFilter("eafc_volume_relationid", "=", stockObj.getString("eafc_relation_fid2"));
                    List<QFilter> fileFilters = new ArrayList<>();
                    fileFilters.add(outOfStoreFilter);
                    fileFilters.add(volumeFilter);
                    DynamicObject[] storageRelationFiles = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_file_code,eafc_file_sign", fileFilters.toArray(new QFilter[0]));
                    for (DynamicObject storageRelationFile : storageRelationFiles) {
                        QFilter fileBorrowFilter = new QFilter("eafc_entryentity.eafc_relation_fid1", "=",storageRelationFile.getString("id"));
                        DynamicObject[] relationBorrowBills = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billno",
                                fileBorrowFilter.toArray());
                        // Each file collects its own bill numbers and storage-in number. Borrow
                        // applications are checked first, and storage-out bills only when a file
                        // has no borrow application.
                        billNos = new ArrayList<>();
                        billNo = "";
                        if (relationBorrowBills.length > 0) {
                            List<String> borrowBillNos = Arrays.stream(relationBorrowBills).map(obj -> obj.getString("billno")).collect(Collectors.toList());
                            billNos.addAll(borrowBillNos);
                        } else {
                            QFilter fileStorageOutFilter = new QFilter("entryentity.fpy_related_id", "=", storageRelationFile.getLong("id"));
                            DynamicObject[] relStorageOutBills = BusinessDataServiceHelper.load("fpy_storage_out", "id,billstatus,fpy_store_out_no", fileStorageOutFilter.toArray());
                            if (relStorageOutBills.length > 0) {
                                List<String> storageOutNos = Arrays.stream(relStorageOutBills).map(obj -> obj.getString("fpy_store_out_no")).collect(Collectors.toList());
                                billNos.addAll(storageOutNos);
                            }
                        }
                        // At file level only status VAR_1 counts as pending, not VAR_3 as at
                        // record level. The lookup searches borrow numbers if the file has any,
                        // and storage-out numbers otherwise.
                        List<QFilter> fileStorageInFilters = new ArrayList<>();
                        fileStorageInFilters.add(new QFilter("billstatus", "=", FpyStorageInConstant.Billstatus.VAR_1.getValue()));
                        fileStorageInFilters.add(new QFilter("fpy_apply_no", "in", billNos));
                        DynamicObject[] fileStorageInBills = BusinessDataServiceHelper.load("fpy_storage_in", "fpy_apply_no",
                                fileStorageInFilters.toArray(new QFilter[0]));
                        if (fileStorageInBills.length > 0) {
                            billNo = fileStorageInBills[0].getString("fpy_apply_no");
                        }
                        String fileCode =storageRelationFile.getString("eafc_file_code");
                        String fileSign = storageRelationFile.getString("eafc_file_sign");
                        String combined = fileCode + "_" + fileSign;
                        // Lines are added only for the files, not for the volume itself, and a
                        // file with no pending bill shows an empty number.
                        result.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "StorageOutApplyFormPlugin_7", "eafc-store"),combined,billNo));
                    }
                }else {
                    // A volume with a pending number is labelled by its volume number and
                    // eafc_file_sign2.
                    String volumeNum = stockObj.getString("eafc_volume");
                    String volumeSign = stockObj.getString("eafc_file_sign2");
                    String combined = volumeNum + "_" + volumeSign;
                    result.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "StorageOutApplyFormPlugin_7", "eafc-store"),combined,billNo));
                }
            }else {
                // Any entity other than a bill or volume reaches this branch and is labelled as a
                // box, by box number and name.
                String boxNum = stockObj.getString("eafc_box_num");
                String boxName = stockObj.getString("eafc_box_name");
                String combined = boxNum + "_" + boxName;
                result.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "StorageOutApplyFormPlugin_7", "eafc-store"),combined,billNo));
            }

        }
        this.getView().showMessage(ResManager.loadKDString("存在未入库文件，需确认文件入库后才可提交该申请，对应数据如下", "StorageOutApplyFormPlugin_8", "eafc-store"),result.toString(),MessageTypes.Default);
    }
    /**
     * Opens a modal, 1200 by 800 bos_list for the form id mapped from the carrier type. Records
     * already in the entry are left out through an "id not in" filter. The close callback's action
     * id is that same form id, which addBoxItem later uses to pick the entity.
     */
    private void openChoicePage(String carrierType) {
        DynamicObjectCollection entryEntityColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Long> relationIds = new ArrayList<>();
        if (!entryEntityColl.isEmpty()) {
            // Entry ids are read as raw objects and converted to a Long list so the "not in"
            // filter compares them as numbers.
            relationIds = CollectionUtil.convertToLongList((List)entryEntityColl.stream().map((item) -> {
                return item.get("fpy_related_id");
            }).collect(Collectors.toList()));
        }

        QFilter filter = null;
        if (!relationIds.isEmpty()) {
            // With no existing rows no filter is set, so the list shows every record.
            filter = new QFilter("id", "not in", relationIds);
        }

        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");
        lsp.setBillFormId(FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(carrierType).getFormId());
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("isStorageOut", "1");
        lsp.setCustomParam("menu", "search");
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        DynamicObject arcOrg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            // afterDoOperation stops the choice when no organisation is set, so on that path the
            // organisation id is always passed.
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }

        // The caption joins the carrier type's display name with the localized "list" suffix.
        lsp.setCaption(FpyStorageOutConstant.FpyCarrierType.getEnumByValue(carrierType).getName() + ResManager.loadKDString("列表", "StorageOutApplyFormPlugin_9", "eafc-store"));
        if (filter != null) {

            lsp.getListFilterParameter().setFilter(filter);
        }
        lsp.setCloseCallBack(new CloseCallBack(this, FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(carrierType).getFormId()));
        lsp.setShowTitle(true);
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    /**
     * The choice list is built from both the carrier type and the archive organisation. Changing
     * either one deletes every entry row, so rows picked under the old values, possibly of another
     * entity type, are not kept.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("fpy_carrier_type".equals(key) || "eafc_arcorg".equals(key)) {
            this.getModel().deleteEntryData("entryentity");
        }

    }


    /**
     * Finds the clicked row by seq, which starts at 1, while the row index starts at 0: a click on
     * row index 2 matches seq 3. If no row matches, an empty DynamicObject is used. Only clicks on
     * fpy_archivenum do anything: a volume opens the volume tree view, and an archive bill opens
     * either the voucher or the single-file view.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        EntryGrid entryGrid = (EntryGrid) event.getSource();
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys()).filter(data -> data.getInt("seq") == (event.getRowIndex() + 1)).findFirst().orElseGet(DynamicObject::new);

        if ("fpy_archivenum".equals(fieldName)) {
            String carrierType = (String) this.getModel().getValue("fpy_carrier_type");
            Long relatedId = rowData.getLong("fpy_related_id");
            if (FpyStorageOutConstant.FpyCarrierType.VAR_2.getValue().equals(carrierType)) {
                String volumeName = rowData.getString("fpy_volume_name");
                if (StringUtils.isBlank(volumeName)) {
                    // A volume with a blank name gets a localized default caption.
                    volumeName = ResManager.loadKDString("组卷", "StorageOutApplyFormPlugin_10", "eafc-store");
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("800");
                styleCss.setWidth("1200");
                billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                billShowParameter.setFormId("eafc_voucher_tree_dyform");
                billShowParameter.setCaption(volumeName);
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The tree view opens read-only. Its close callback uses VOLUME_DEAL_CLOSE_TAB, so
                // closing it also goes through closedCallBack, which returns early when no data
                // comes back.
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.setCustomParam(PARAMS_VOLUMEIDS, Collections.singletonList(relatedId));
                billShowParameter.setCustomParam(PARAMS_INPUT_FORMTYPE, this.getInputFormType(relatedId));
                billShowParameter.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_EDIT");
                billShowParameter.setCustomParam("CUS_ID", rowData.getLong("fpy_related_id"));
                billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_DEAL_CLOSE_TAB));
                this.getView().showForm(billShowParameter);



            } else if (FpyStorageOutConstant.FpyCarrierType.VAR_3.getValue().equals(carrierType)) {
                // isVoucher decides between the voucher viewer and the generic file viewer for the
                // same id.
                if (isVoucher(relatedId)){
                    FormShowUtil.showVoucherOfId(String.valueOf(relatedId),this.getView());
                }else {
                    FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "StorageOutApplyFormPlugin_11", "eafc-store"), relatedId, getView());
                }

            }
        }

    }


    /**
     * Maps the volume's base-data number to a code for the tree view: "BB", "ZB", "QT" and "PZ"
     * become "TYPE_BB", "TYPE_ZB", "TYPE_QT" and "TYPE_PZ". A missing volume, or any other number,
     * gives an empty string.
     */
    public String getInputFormType(Long volumeId) {
        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
        if (volume == null) {
            return "";
        }
        String formType = volume.getDynamicObject("eafc_eafc_basedatafield").getString("number");
        if (formType.equals("BB")) {
            return "TYPE_BB";
        }
        if (formType.equals("ZB")) {
            return "TYPE_ZB";
        }
        if (formType.equals("QT")) {
            return "TYPE_QT";
        }
        if (formType.equals("PZ")) {
            return "TYPE_PZ";
        }
        return "";
    }
    /**
     * Runs an exists query instead of loading the bill. The result is true only when a base bill
     * with this id has a business type whose number is "PZ".
     */
    public Boolean isVoucher(Long billId){
        return  QueryServiceHelper.exists("eafc_base_bill", new QFilter[]{new QFilter("id", "in", billId), new QFilter("eafc_business.number", "=", "PZ")});
    }
}
