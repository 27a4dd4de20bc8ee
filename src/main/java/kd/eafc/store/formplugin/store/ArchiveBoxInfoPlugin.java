/*
 * Shows one archive box, chosen by the archiveBoxId custom parameter, and lists either the files
 * or the volumes it holds, depending on the paper management mode of the box's business category.
 * afterCreateNewData fills the header, caches the box id and mode in the page cache, and builds
 * the matching grid; clicking a volume row lists that volume's files. Removal operations check the
 * box and the selection, then append the chosen ids to comma-joined page cache entries. Save
 * applies those removals in one transaction, updates the box and writes row serials back; saving
 * an empty grid instead asks to unbind everything and delete the box.
 */
package kd.eafc.store.formplugin.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.constant.store.OrganizationWayEnum;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.servicehelper.PaperDocLogSaveHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 档案盒详情
 */
public class ArchiveBoxInfoPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Used by the save path and the confirm callbacks to record the exception before an error
     * notification is shown.
     */
    private static final Log logger = LogFactory.getLog(ArchiveBoxInfoPlugin.class);
    // 文件盒模式
    private static final String FILE_LIST_MODE = "FileListMode";
    private static final String VOLUME_LIST_MODE = "VolumeListMode";
    private static final String VOLUME_FILE_LIST_MODE = "VolumeFileListMode";
    // 参数-盒ID
    private static final String BOX_ID = "archiveBoxId";
    // 文件列表禁止编辑字段
    private static final List<String> FILE_LIST_COLUMNS = Arrays.asList(
            "eafc_book_type",
            "eafc_box_name",
            "eafc_year",
            "eafc_month",
            "eafc_billnumrange",
            "eafc_boxwidth",
            "eafc_book",
            "eafc_pagecount",
            "eafc_daterange"
    );
    // 删除回调
    private static final String DELETE_FILE_CALLBACK_ID = "DELETE_FILE_CALLBACK_ID";

    /**
     * The save path registers these callback ids with ConfirmCallBackListener when a grid is
     * empty, and confirmCallBack matches on them to pick the file or the volume branch.
     */
    private static final String FILE_DELETE_BOX_CALLBACK_ID = "FILE_DELETE_BOX_CALLBACK_ID";
    private static final String VOLUME_DELETE_BOX_CALLBACK_ID = "VOLUME_DELETE_BOX_CALLBACK_ID";

    private static final String DELETE_VOLUME_CALLBACK_ID = "DELETE_VOLUME_CALLBACK_ID";

    /**
     * Entry keys of the two grids. In volume mode the file grid is still used, to list the files
     * of the volume row the user clicks.
     */
    private static final String FILE_ENTRY_VIEW = "fpy_entryentity";
    private static final String VOLUME_ENTRY_VIEW = "fpy_entryentity1";

    private static List<Object> deleteFileIds = new ArrayList<>();

    /**
     * Hooks up toolbar clicks and row clicks before the form shows data.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on items of these three toolbars reach itemClick, which handles only the refresh
        // key.
        this.addItemClickListeners(
                "fpy_toolbarap",
                "fpy_advcontoolbarap1",
                "fpy_advcontoolbarap2"
        );
        // Only the volume grid gets this plugin as row-click listener, so entryRowClick fires for
        // volume rows and never for clicks in the file grid.
        EntryGrid volumeGrid = (EntryGrid) this.getView().getControl(VOLUME_ENTRY_VIEW);
        EntryGrid billGrid = (EntryGrid) this.getView().getControl(FILE_ENTRY_VIEW);
        volumeGrid.addRowClickListener(this);
    }

    /**
     * Runs once when the form data is created; every later handler depends on the page cache
     * entries written here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache page = this.getPageCache();
        // The id comes from the show parameters and is cast to String when cached, so it must be
        // passed as a String or the put throws ClassCastException.
        Object boxId = this.getView().getFormShowParameter().getCustomParam(BOX_ID);
        DynamicObject archiveBox = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        this.initBoxInfo(archiveBox);
        // Later events (refresh, removal checks, save, confirm callbacks) read the box id from
        // here, not from the show parameters.
        page.put(BOX_ID, (String) boxId);
        // 已上架/已出库档案盒，不允许修改
        if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(archiveBox.getString("eafc_box_status")) || EafcVoucherSoftBoxConstant.StorageStatus.VAR_2.getValue().equals(archiveBox.getString("fpy_storage_status"))) {
            // A box whose box status is VAR_1 or whose storage status is VAR_2 gets the listed
            // header fields disabled, matching the same check that updateBoxInfo uses to refuse
            // saving.
            this.getView().setEnable(false, FILE_LIST_COLUMNS.toArray(new String[0]));
        }
        // The mode is looked up by the number of the box's business category; it decides which
        // grid is filled and which controls are hidden.
        String paperMode = CategoryManagerHelper.getPaperManageMode(archiveBox.getString("eafc_business.number"));
        // 纸质档案管理模式：2-按件管理，加载文件；1-按卷管理，加载案卷
        if (EafcCategoryEditConstant.PaperManageMode.VAR_2.getValue().equals(paperMode)) {
            this.loadBoxFile(archiveBox);
            // 隐藏案卷相关控件
            this.getView().setVisible(false, "eafc_volume_layout", "volume_text", "eafc_apart_volume", "eafc_book");
        } else if (EafcCategoryEditConstant.PaperManageMode.VAR_1.getValue().equals(paperMode)) {
            this.loadBoxVolume(archiveBox);
            this.getView().setVisible(false, "eafc_apart_file", "eafc_billcount");
        }
        // When the mode is neither VAR_1 nor VAR_2, neither grid is filled and no controls are
        // hidden; an empty mode is also never cached.
        if (!StringUtil.isEmpty(paperMode)) {
            this.getPageCache().put("paperMode", paperMode);
        }
        // These hidden columns carry the primary keys that removal checks, the pending-removal
        // lists and the serial write-back all read.
        this.getView().setVisible(false, "eafc_volumeid", "eafc_billid");
    }

    /**
     * Handles toolbar clicks.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // Refresh reloads the box and rewrites only the header fields through initBoxInfo; the
            // grids keep their current rows.
            case "refresh": {
                String boxId = this.getView().getPageCache().get(BOX_ID);
                DynamicObject archiveBox = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
                this.initBoxInfo(archiveBox);
                break;
            }
            default:
                break;
        }
    }

    // 案卷列表单击事件，加载所选案卷的关联文件
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The file grid is cleared first, so rows of a previously clicked volume never stay beside
        // the new ones.
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        this.getModel().deleteEntryData(FILE_ENTRY_VIEW);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(VOLUME_ENTRY_VIEW);
        // A row index of -1 means no data row was hit; the file grid is then left empty.
        if (row != -1) {
            DynamicObject clickVolume = entryEntity.get(row);
            this.loadRelationFile(clickVolume);
        }
    }

    // 加载案卷的关联文件
    private void loadRelationFile(DynamicObject volume) {
        // The volume id is taken from the hidden eafc_volumeid column, so the row must have been
        // built by createVolumeEntryRow.
        QFilter qFilter = new QFilter("eafc_volume_relationid", "=", volume.getLong("eafc_volumeid"));
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill", new String[0]), qFilter.toArray());
        if (baseBills != null && baseBills.length > 0) {
            for (DynamicObject baseBill : baseBills) {
                if (baseBill != null) {
                    // No relation row is passed, so the business, box user, box date and serial
                    // columns of these rows stay empty.
                    this.createFileEntryRow(baseBill, null);
                }
            }
        }
    }


    /**
     * Validates removals and the save of an empty box before the framework runs the operation;
     * cancelling stops it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Long.parseLong on this value throws when the cache entry is missing, so the removal
        // branches need afterCreateNewData to have run.
        String boxId = this.getView().getPageCache().get(BOX_ID);
        // 移除盒内文件
        if ("deleteentryfile".equals(operateKey)) {
            // 1、校验此箱子是否已出库或已上架
            if (!this.checkBoxValid(Long.parseLong(boxId))) {
                args.setCancel(true);
                return;
            }
            // 2、校验所选文件是否已经出库
            List<Long> billids = this.checkFileValid();
            // An empty list from checkFileValid cancels the removal, so no grid row is removed and
            // no id is queued.
            if (billids.isEmpty()) {
                args.setCancel(true);
                return;
            }
            EntryGrid entryGrid = this.getControl(FILE_ENTRY_VIEW);
            int[] selectRows = entryGrid.getSelectRows();
            // Each selected id is appended to the pending list, which keeps growing across several
            // removals until a committed save clears it. Example: removing the row of bill 11 and
            // then the row of bill 12 leaves "11,12" in the cache.
            for (int selectRow : selectRows) {
                String deleteBillId = this.getModel().getEntryRowEntity(FILE_ENTRY_VIEW, selectRow).getString("eafc_billid");
                String cacheDelBillId = this.getPageCache().get("delBillId");
                if (cacheDelBillId == null) {
                    this.getPageCache().put("delBillId", deleteBillId);
                } else {
                    this.getPageCache().put("delBillId", this.getPageCache().get("delBillId") + "," + deleteBillId);
                }
            }
        }
        // 移除盒内案卷
        else if ("deleteentryvolume".equals(operateKey)) {
            // 1、校验此箱子是否已出库或已上架
            if (!this.checkBoxValid(Long.parseLong(boxId))) {
                args.setCancel(true);
                return;
            }
            // 2、校验所选案卷是否已经出库
            List<Long> volumeids = this.checkVolumeValid();
            if (volumeids.isEmpty()) {
                args.setCancel(true);
                return;
            }
            EntryGrid entryGrid = this.getControl(VOLUME_ENTRY_VIEW);
            int[] selectRows = entryGrid.getSelectRows();
            // Example: removing volume rows 21 and 22 in one go, then 23, leaves "21,22,23" in
            // delVolumeId.
            for (int selectRow : selectRows) {
                String deleteVolumeId = this.getModel().getEntryRowEntity(VOLUME_ENTRY_VIEW, selectRow).getString("eafc_volumeid");
                String cacheDelVolumeId = this.getPageCache().get("delVolumeId");
                if (cacheDelVolumeId == null) {
                    this.getPageCache().put("delVolumeId", deleteVolumeId);
                } else {
                    this.getPageCache().put("delVolumeId", this.getPageCache().get("delVolumeId") + "," + deleteVolumeId);
                }
            }
        } else if ("save".equals(operateKey)) {
            // The mode cached in afterCreateNewData decides which grid must hold at least one row.
            String paperMode = this.getPageCache().get("paperMode");
            // The cached mode is compared with PaperManageMode.VAR_2. Every other value, or a missing
            // one, takes the volume branch.
            if (EafcCategoryEditConstant.PaperManageMode.VAR_2.getValue().equals(paperMode)) {
                // 文件模式
                if (this.getModel().getEntryEntity(FILE_ENTRY_VIEW).isEmpty()) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(ArchiveBoxInfoPlugin.FILE_DELETE_BOX_CALLBACK_ID, this);
                    this.getView().showConfirm(ResManager.loadKDString("此操作会将文件移出盒子,并自动解绑盒号，确定要执行吗？", "ArchiveBoxInfoPlugin_0", "eafc-store", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                    args.setCancel(true);
                }
            } else {
                // 案卷模式
                if (this.getModel().getEntryEntity(VOLUME_ENTRY_VIEW).isEmpty()) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(ArchiveBoxInfoPlugin.VOLUME_DELETE_BOX_CALLBACK_ID, this);
                    this.getView().showConfirm(ResManager.loadKDString("此操作会将案卷移出盒子,并自动解绑盒号，确定要执行吗？", "ArchiveBoxInfoPlugin_1", "eafc-store", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                    args.setCancel(true);
                }
            }


        }
    }

    /**
     * 校验文件盒状态：已上架、出库不允许删除
     *
     * @param boxId -
     * @return bool
     */
    private boolean checkBoxValid(long boxId) {
        QFilter storageQfilter = new QFilter("id", "=", boxId).and(
                "fpy_storage_status", "=", EafcVoucherSoftBoxConstant.StorageStatus.VAR_2.getValue()
        );
        QFilter shelfQfilter = new QFilter("id", "=", boxId).and(
                "eafc_box_status", "=", EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()
        );
        if (ORM.create().exists("eafc_voucher_soft_box", storageQfilter.toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("该盒子已出库,不允许拆件", "ArchiveBoxInfoPlugin_2", "eafc-store", new Object[0]));
            return false;
        }
        if (ORM.create().exists("eafc_voucher_soft_box", shelfQfilter.toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("该盒子已上架,不允许拆件", "ArchiveBoxInfoPlugin_3", "eafc-store", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * Runs after the framework has performed the operation; removals only renumber the grid here,
     * while persistence happens on save.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // After rows leave the file grid, the rest are renumbered from the row count down to
            // 1, so serials stay without gaps before they are saved.
            case "deleteentryfile": {
                this.updateEntry(FILE_ENTRY_VIEW);
                break;
            }
            case "deleteentryvolume": {
                this.updateEntry(VOLUME_ENTRY_VIEW);
                break;
            }
            case "save": {

                // All four cache values are read before the transaction; the pending lists may be
                // null when nothing was removed since the last save.
                String boxId = this.getPageCache().get(BOX_ID);
                String delBillsId = this.getPageCache().get("delBillId");
                String paperMode = this.getPageCache().get("paperMode");
                String delVolumesId = this.getPageCache().get("delVolumeId");
                // Every write in the save path joins one transaction. If any step throws, the
                // exception is logged, the transaction is marked for rollback, the error is shown
                // and nothing is rethrown. That undoes the unbinding, the box update and the serial
                // updates together, and the pending removals stay for the next save.
                try (TXHandle tx = TX.required()) {
                    try {
                        // Pending file removals run first, so their relation rows are already
                        // deleted when updateBoxInfo counts the files in this box.
                        if (!StringUtil.isEmpty(delBillsId)) {
                            saveBoxFileEntry(delBillsId);
                        }
                        if (!StringUtil.isEmpty(delVolumesId)) {
                            saveBoxVolumeEntry(delVolumesId);
                        }
                        // updateBoxInfo shows a tip and returns without writing for a shelved or
                        // out-of-storage box; it does not throw, so the serial write-back below
                        // still runs.
                        updateBoxInfo(Long.parseLong(boxId));
                        // In file mode serials go to the bill-box relation rows, in any other mode
                        // to the volume records themselves.
                        if (EafcCategoryEditConstant.PaperManageMode.VAR_2.getValue().equals(paperMode)) {
                            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FILE_ENTRY_VIEW);
                            updateBillByEntry(entryEntity);
                        } else {
                            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(VOLUME_ENTRY_VIEW);
                            updateVolumeByEntry(entryEntity);
                        }
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ArchiveBoxInfoPlugin_4", "eafc-store", new Object[0]));
                    } catch (Exception e) {
                        logger.error("保存盒子信息异常", e);
                        tx.markRollback();
                        this.getView().showErrorNotification(ResManager.loadKDString("保存失败,", "ArchiveBoxInfoPlugin_10", "eafc-store", new Object[0]) + e.getMessage());
                        return;
                    }
                }
                // These three steps run only after the save committed.
                this.getView().invokeOperation("refresh");
                // Clearing the keys stops the next save from unbinding these ids again.
                this.getPageCache().remove("delBillId");
                this.getPageCache().remove("delVolumeId");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Splits the comma-joined pending ids, skipping blank pieces. Example: "11, 12,,13" gives [11,
     * 12, 13]; a piece that is not a number throws NumberFormatException, which rolls back the
     * save transaction.
     */
    private void saveBoxFileEntry(String delCacheId) {
        List<Long> idList = new ArrayList<>();
        String[] split = delCacheId.split(",");
        for (String id : split) {
            id = id.trim();
            if (!StringUtil.isEmpty(id)) {
                idList.add(Long.parseLong(id));
            }
        }
        removeFile(idList);
    }

    /**
     * Parses the pending volume ids the same way as saveBoxFileEntry and hands them to
     * removeVolume.
     */
    private void saveBoxVolumeEntry(String delCacheId) {
        List<Long> idList = new ArrayList<>();
        String[] split = delCacheId.split(",");
        for (String id : split) {
            id = id.trim();
            if (!StringUtil.isEmpty(id)) {
                idList.add(Long.parseLong(id));
            }
        }
        removeVolume(idList);
    }

    /**
     * 校验所选的文件是否已经出库
     *
     * @return 所选文件ID，存在已出库文件时为空列表
     */
    private List<Long> checkFileValid() {
        // Ids come from the hidden eafc_billid column of the selected rows, and one query finds
        // whether any of them has stock status VAR_2. A single out-of-storage file blocks the
        // whole selection.
        EntryGrid entryGrid = this.getControl(FILE_ENTRY_VIEW);
        int[] selectRows = entryGrid.getSelectRows();
        List<Long> billIds = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String billId = this.getModel().getEntryRowEntity(FILE_ENTRY_VIEW, selectRow).getString("eafc_billid");
            billIds.add(Long.parseLong(billId));
        }
        QFilter storageFilter = new QFilter("id", "in", billIds.toArray()).and(
                "fpy_storage_status", "=", EafcBaseBillConstant.StockStatus.VAR_2.getValue()
        );
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", "id", storageFilter.toArray());
        if (baseBills.length > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("存在文件已出库,不允许拆件", "ArchiveBoxInfoPlugin_5", "eafc-store", new Object[0]));
            return Collections.emptyList();
        }
        return billIds;
    }

    /**
     * 校验所选的案卷是否已经出库
     *
     * @return 所选案卷ID，存在已出库案卷时为空列表
     */
    private List<Long> checkVolumeValid() {
        // Same check for volumes: one query over the selected volume ids for stock status VAR_2;
        // any hit shows a tip and returns an empty list.
        EntryGrid entryGrid = this.getControl(VOLUME_ENTRY_VIEW);
        int[] selectRows = entryGrid.getSelectRows();
        List<Long> volumeIds = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String volumeId = this.getModel().getEntryRowEntity(VOLUME_ENTRY_VIEW, selectRow).getString("eafc_volumeid");
            volumeIds.add(Long.parseLong(volumeId));
        }
        QFilter storageFilter = new QFilter("id", "in", volumeIds.toArray()).and(
                "fpy_storage_status", "=", EafcVolumeConstant.StockStatus.VAR_2.getValue()
        );
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id", storageFilter.toArray());
        if (volumes.length > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("存在卷已出库,不允许拆卷", "ArchiveBoxInfoPlugin_6", "eafc-store", new Object[0]));
            return Collections.emptyList();
        }
        return volumeIds;
    }


    /**
     * Moving a row up or down changes its position only, so both handlers renumber the moved grid
     * to keep serials matching row order.
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        String entryName = e.getEntryProp().getName();
        if (!StringUtil.isEmpty(entryName)) {
            this.orderBySerialNo(entryName);
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        String entryName = e.getEntryProp().getName();
        if (!StringUtil.isEmpty(entryName)) {
            this.orderBySerialNo(entryName);
        }

    }

    /**
     * Numbers the rows from the row count down to 1 in grid order, so the top row gets the highest
     * serial. Example: three rows get 3, 2, 1. Any entry name other than the file grid is treated
     * as the volume grid.
     */
    private DynamicObjectCollection orderBySerialNo(String entryName) {
        DynamicObjectCollection entryData = this.getModel().getEntryEntity(entryName);
        int serialNo = entryData.size();
        if (FILE_ENTRY_VIEW.equals(entryName)) {
            for (DynamicObject entryDatum : entryData) {
                entryDatum.set("file_box_serialno", serialNo--);
            }
        } else {
            for (DynamicObject entryDatum : entryData) {
                entryDatum.set("volume_box_serialno", serialNo--);
            }
        }
        // The values are set directly on the row objects, so the view has to be refreshed for the
        // new numbers to show.
        this.getView().updateView(entryName);
        return entryData;
    }

    /**
     * Builds a map from bill id to the serial shown in its grid row, then writes those serials
     * onto this box's relation rows.
     */
    private void updateBillByEntry(DynamicObjectCollection entityData) {
        Map<Long, Integer> billIdMap = new HashMap<>();
        List<Object> billIds = new ArrayList<>();
        for (DynamicObject billEntry : entityData) {
            billIds.add(billEntry.getLong("eafc_billid"));
            //此处文件盒序号，使用entry序号避免重复值
            billIdMap.put(billEntry.getLong("eafc_billid"), billEntry.getInt("file_box_serialno"));
        }
        // The filter matches this box's relation rows of these bills, so rows of other boxes keep
        // their serials. The map always has a value here, because the filter uses exactly the ids
        // put into it.
        QFilter qFilter = new QFilter("eafc_billid", "in", billIds.toArray()).and("eafc_boxid", "=", Long.parseLong(this.getPageCache().get(BOX_ID)));
        // Only the fields needed to update and save the serial are loaded.
        DynamicObject[] relBills = BusinessDataServiceHelper.load("eafc_bill_box", "id,eafc_billid,eafc_box_serialno", qFilter.toArray());
        for (DynamicObject rel : relBills) {
            rel.set("eafc_box_serialno", billIdMap.get(rel.getLong("eafc_billid")));
        }
        SaveServiceHelper.save(relBills);
    }


    /**
     * Volumes hold their box link themselves, so the serial is written onto each volume record,
     * looked up by its id in the grid-built map; ids that do not load are skipped.
     */
    private void updateVolumeByEntry(DynamicObjectCollection entityData) {
        Map<Long, Integer> volumeIdMap = new HashMap<>();
        List<Object> volumeIds = new ArrayList<>();
        for (DynamicObject entry : entityData) {
            volumeIds.add(entry.getLong("eafc_volumeid"));
            volumeIdMap.put(entry.getLong("eafc_volumeid"), entry.getInt("volume_box_serialno"));
        }
        DynamicObject[] volumes = BusinessDataServiceHelper.load(volumeIds.toArray(),
                EntityMetadataCache.getDataEntityType("eafc_volume"));
        for (DynamicObject volume : volumes) {
            volume.set("eafc_box_serialno", volumeIdMap.get(volume.getLong("id")));
        }
        SaveServiceHelper.save(volumes);
    }

    /**
     * Reloads the box so status checks and writes use stored data rather than the form's copy.
     */
    private void updateBoxInfo(Long boxId) {
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(boxObj.getString("eafc_box_status")) || EafcVoucherSoftBoxConstant.StorageStatus.VAR_2.getValue().equals(boxObj.getString("fpy_storage_status"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已上架和出库的盒子不允许修改", "ArchiveBoxInfoPlugin_7", "eafc-store", new Object[0]));
            return;
        }
        // The editable header values are copied from the form onto the stored box.
        boxObj.set("eafc_year", this.getModel().getValue("eafc_year"));
        boxObj.set("eafc_month", this.getModel().getValue("eafc_month"));
        boxObj.set("eafc_billnumrange", this.getModel().getValue("eafc_billnumrange"));
        boxObj.set("eafc_daterange_s", this.getModel().getValue("eafc_daterange_s"));
        boxObj.set("eafc_daterange_e", this.getModel().getValue("eafc_daterange_e"));
        boxObj.set("eafc_boxwidth", this.getModel().getValue("eafc_boxwidth"));
        boxObj.set("eafc_pagecount", this.getModel().getValue("eafc_pagecount"));
        boxObj.set("eafc_book_type", this.getModel().getValue("eafc_book_type"));
        boxObj.set("eafc_box_name", this.getModel().getValue("eafc_box_name"));
        //更新文件与盒的关联数量
        QFilter billFilter = new QFilter("eafc_boxid", "=", boxId);
        DynamicObject[] boxBill = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_billid", billFilter.toArray());
        // The file count is taken from the number of relation rows pointing at this box; a count
        // of zero leaves both the stored and the displayed count unchanged.
        if (boxBill.length > 0) {
            boxObj.set("eafc_billcount", boxBill.length);
            this.getModel().setValue("eafc_billcount", boxBill.length);
        }


        //更新盒内案卷数量
        QFilter volumeFilter = new QFilter("eafc_box", "=", boxId);
        DynamicObject[] relVolumes = BusinessDataServiceHelper.load("eafc_volume", "id", volumeFilter.toArray());
        if (relVolumes.length > 0) {
            boxObj.set("eafc_book", relVolumes.length);
            this.getModel().setValue("eafc_book", relVolumes.length);
        }
        this.getView().invokeOperation("refresh");
        // The box is written with update, inside the caller's transaction when called from save.
        SaveServiceHelper.update(boxObj);
    }

    /**
     * Copies the stored box onto the header fields; afterCreateNewData and the refresh button both
     * use it, so the header always mirrors the database record.
     */
    private void initBoxInfo(DynamicObject boxObj) {
        this.getModel().setValue("eafc_general_org", boxObj.getDynamicObject("eafc_general_org"));
        this.getModel().setValue("eafc_arcorg", boxObj.getDynamicObject("eafc_arcorg"));
        this.getModel().setValue("eafc_book_type", boxObj.getDynamicObject("eafc_book_type"));
        this.getModel().setValue("eafc_box_num", boxObj.getString("eafc_box_num"));
        this.getModel().setValue("eafc_box_name", boxObj.getString("eafc_box_name"));
        this.getModel().setValue("eafc_business", boxObj.getDynamicObject("eafc_business"));
        this.getModel().setValue("eafc_year", boxObj.getString("eafc_year"));
        this.getModel().setValue("eafc_month", boxObj.getString("eafc_month"));
        this.getModel().setValue("eafc_daterange_s", boxObj.getString("eafc_daterange_s"));
        this.getModel().setValue("eafc_daterange_e", boxObj.getString("eafc_daterange_e"));
        this.getModel().setValue("eafc_billnumrange", boxObj.getString("eafc_billnumrange"));
        this.getModel().setValue("eafc_boxwidth", boxObj.getString("eafc_boxwidth"));
        this.getModel().setValue("eafc_billcount", boxObj.getString("eafc_billcount"));
        this.getModel().setValue("eafc_pagecount", boxObj.getString("eafc_pagecount"));
        this.getModel().setValue("eafc_box_user", boxObj.getString("creator.name"));
        this.getModel().setValue("eafc_box_time", boxObj.getString("createtime"));
        this.getModel().setValue("eafc_book", boxObj.getString("eafc_book"));
        this.getModel().setValue("fpy_modifier", boxObj.getDynamicObject("modifier"));
        this.getModel().setValue("fpy_modifydate", boxObj.getDate("modifytime"));
    }

    /**
     * Handles the answer to the unbind-and-delete prompt raised by an empty save.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Cache values are read before branching; a pending list is null when no removal happened
        // since the last committed save.
        String boxId = this.getView().getPageCache().get(BOX_ID);
        String delBillsId = this.getPageCache().get("delBillId");
        String delVolumesId = this.getPageCache().get("delVolumeId");
            if (FILE_DELETE_BOX_CALLBACK_ID.equals(callBackId)) {
                // Only a Yes answer acts; any other answer leaves the box and the pending removals
                // as they are, and the save stays cancelled.
                if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                    try {
                        // Pending file removals are applied before the box is deleted, so their
                        // relation rows and the box fields on the bills are cleared first.
                        if (delBillsId != null) {
                            saveBoxFileEntry(delBillsId);
                        }

                        // After the box is deleted the form returns true to its parent, closes,
                        // and sends a form action to the parent view so it picks up the change.
                        this.removeBox(Long.parseLong(boxId));
                        this.getView().returnDataToParent(true);
                        this.getView().close();
                        this.getView().sendFormAction(this.getView().getParentView());
                    } catch (Exception e) {
                        // The whole sequence shares one catch: a failure is logged with the box id
                        // and shown, and the form stays open.
                        logger.error("解绑盒号失败，解绑对象的id为{}，报错信息{}", boxId, e);
                        this.getView().showErrorNotification(ResManager.loadKDString("解绑盒号失败,", "ArchiveBoxInfoPlugin_9", "eafc-store", new Object[0]) + e.getMessage());
                    }
                }
            } else if (VOLUME_DELETE_BOX_CALLBACK_ID.equals(callBackId)) {
                // Same flow for volumes: pending volume removals, then box deletion, then the
                // return to the parent.
                if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                    try {
                        if (delVolumesId != null) {
                            saveBoxVolumeEntry(delVolumesId);
                        }
                        this.removeBox(Long.parseLong(boxId));
                        this.getView().returnDataToParent(true);
                        this.getView().close();
                        this.getView().sendFormAction(this.getView().getParentView());
                    } catch (Exception e) {
                        logger.error("解绑案卷失败，解绑对象的id为{}，报错信息{}", boxId, e);
                        this.getView().showErrorNotification(ResManager.loadKDString("解绑盒号失败,", "ArchiveBoxInfoPlugin_9", "eafc-store", new Object[0]) + e.getMessage());
                    }
                }
            }

    }

    /**
     * Renumbers rows from the row count down to 1 through the model, by row index. Example: four
     * rows get 4, 3, 2, 1. Any key other than the volume grid is treated as the file grid.
     */
    private void updateEntry(String entryKey) {
        DynamicObjectCollection entrycoll = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        if (VOLUME_ENTRY_VIEW.equals(entryKey)) {
            for (int i = 0; i < entrycoll.size(); i++) {
                int serialNo = entrycoll.size() - i;
                this.getModel().setValue("volume_box_serialno", serialNo, i);
            }
        } else {
            for (int i = 0; i < entrycoll.size(); i++) {
                int serialNo = entrycoll.size() - i;
                this.getModel().setValue("file_box_serialno", serialNo, i);
            }
        }
    }

    /**
     * Loads the volumes by id and runs the remove_box operation of eafc_volume on them; the
     * unbinding itself is done by that operation.
     */
    private void removeVolume(List<Long> volumeIds) {
        this.getView().getPageCache().get(BOX_ID);
        DynamicObject[] volumes = BusinessDataServiceHelper.load(volumeIds.toArray(new Object[volumeIds.size()]), EntityMetadataCache.getDataEntityType("eafc_volume"));
        // 解绑档案盒
        OperationServiceHelper.executeOperate("remove_box", "eafc_volume", volumes, OperateOption.create());
    }

    /**
     * 移除档案文件数据
     */
    private void removeFile(List<Long> billIds) {
        // If any of the ids loads as eafc_invoice, all ids are loaded through that type; otherwise
        // they load as eafc_base_bill. Example: ids [5, 6] where only 5 is an invoice load both as
        // eafc_invoice.
        Object[] pkValue = billIds.toArray(new Object[billIds.size()]);
        String entityType = "eafc_base_bill";
        if (BusinessDataServiceHelper.load(pkValue, EntityMetadataCache.getDataEntityType("eafc_invoice")).length != 0) {
            entityType = "eafc_invoice";
        }
        DynamicObject[] baseBills = BusinessDataServiceHelper.load(pkValue, EntityMetadataCache.getDataEntityType(entityType));
        this.removeFileBoxRelation(billIds, baseBills);
    }

    /**
     * 处理文件与文件盒之间的关联关系
     *
     * @param billIds 待解绑的文件ID列表
     */
    private void removeFileBoxRelation(List<Long> billIds, DynamicObject[] baseBills) {
        // Deletes only this box's relation rows for these bills, then queries the relations left
        // for the same bills in any box to decide what else to clear.
        String boxId = this.getView().getPageCache().get(BOX_ID);
        QFilter billFilter = new QFilter("eafc_billid", "in", billIds);
        QFilter boxFilter = new QFilter("eafc_boxid", "=", Long.parseLong(boxId));
        DeleteServiceHelper.delete("eafc_bill_box", billFilter.and(boxFilter).toArray());
        DynamicObject[] boxRelations = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_billid", new QFilter[]{
                new QFilter("eafc_billid", "in", billIds)
        });
        // Bills that still have a relation row in some other box after the delete; null or
        // non-positive ids are dropped.
        Set<Long> stillBoxedBillIds = Arrays.asList(boxRelations).stream()
                .map(relation -> relation.getLong("eafc_billid"))
                .filter(id -> id != null && id > 0L)
                .collect(Collectors.toSet());
        // Bills with no relation row left anywhere. Example: bill 7 boxed in this box and in
        // another is not in this list, while bill 8 boxed only here is, so only bill 8 gets the
        // unboxed status.
        List<Long> fullyUnboundBillIds = billIds.stream()
                .filter(billId -> !stillBoxedBillIds.contains(billId))
                .collect(Collectors.toList());
        for (DynamicObject baseBill : baseBills) {
            // The box fields on the bill are cleared unless the bill is still held by another box
            // that they name. Only the box status depends on fullyUnboundBillIds.
            if (stillBoxedBillIds.contains(baseBill.getLong("id")) && baseBill.getLong("eafc_box") != Long.parseLong(boxId)) {
                continue;
            }
            baseBill.set("eafc_box", 0L);
            baseBill.set("eafc_box_no", "");
            baseBill.set("fpy_box_user", null);
            baseBill.set("fpy_box_date", null);
            baseBill.set("fpy_box_serial", 0);
            baseBill.set("eafc_box_serialno", 0);
            if (fullyUnboundBillIds.contains(baseBill.getLong("id"))) {
                baseBill.set("eafc_box_status", EafcBaseBillConstant.BoxStatus.VAR_1.getValue());
            }
        }
        // The changed bills are handed to VolumeUtil.syncBaseBillData; this method has no other
        // save of them.
        VolumeUtil.syncBaseBillData(baseBills);
        // The box is read for the unbind log, one entry per bill passed in, whether or not its
        // fields were cleared.
        DynamicObject boxObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(boxId), "eafc_voucher_soft_box");
        PaperDocLogSaveHelper.batchSaveLog(boxObject, OrganizationWayEnum.UNBIND_BOX_NUMBER, baseBills);
    }

    /**
     * Releases the box number through CustomArcMetaGenImpl first, then deletes the box record by
     * id.
     */
    private void removeBox(Long boxId) {
        List<Long> boxIds = new ArrayList<>();
        boxIds.add(boxId);
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        metaGen.removeArchiveBoxNums(boxIds.stream().map(item -> Long.parseLong(item.toString())).collect(Collectors.toList()));

        DeleteServiceHelper.delete("eafc_voucher_soft_box", new QFilter[]{
                new QFilter("id", "in", boxIds.toArray())
        });
    }

    /**
     * Counts relation rows for the box and writes the count to the record and the form, zero
     * included.
     */
    private void updateBoxVolumeBillCount(Long boxId) {
        QFilter qFilter = new QFilter("eafc_boxid", "=", boxId);
        DynamicObject[] boxBill = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_billid", qFilter.toArray());
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        boxObj.set("eafc_billcount", boxBill.length);
        SaveServiceHelper.update(boxObj);
        this.getModel().setValue("eafc_billcount", boxBill.length);
    }

    /**
     * Copies the volume and file counts of a given box object onto the model of the given view.
     */
    private void updateBoxInfo(IFormView view, DynamicObject boxObj) {
        view.getModel().setValue("eafc_book", boxObj.getLong("eafc_book"));
        view.getModel().setValue("eafc_billcount", boxObj.getLong("eafc_billcount"));
    }

    /**
     * Loads this box's relation rows, batch-loads their bills into a map by id, and builds one
     * grid row per relation whose bill was found.
     */
    private void loadBoxFile(DynamicObject boxObj) {
        QFilter qFilter = new QFilter("eafc_boxid", "=", boxObj.getLong("id"));
        DynamicObject[] billBoxRels = BusinessDataServiceHelper.load("eafc_bill_box", EafcUtil.getAllFieldSql("eafc_bill_box", new String[0]), qFilter.toArray());
        // 批量查询单据
        List<Object> billIds = new ArrayList<>(billBoxRels.length);
        for (DynamicObject billBoxRel : billBoxRels) {
            billIds.add(billBoxRel.get("eafc_billid"));
        }
        DynamicObject[] baseBills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        Map<Object, DynamicObject> baseBillsMap = new HashMap<>(baseBills.length);
        for (DynamicObject baseBill : baseBills) {
            Object key = baseBill.get("id");
            baseBillsMap.put(key, baseBill);
        }
        if (billBoxRels != null && billBoxRels.length > 0) {
            List<DynamicObject> billList = new ArrayList<>(Arrays.asList(billBoxRels));
            // Relations are sorted by serial, highest first, which matches the descending
            // numbering used when rows are renumbered. Example: serials 1, 3, 2 appear as 3, 2, 1.
            billList.sort(Comparator.comparingLong((DynamicObject o) -> o.getInt("eafc_box_serialno")).reversed());
            billBoxRels = billList.toArray(new DynamicObject[0]);
            for (DynamicObject billBox : billBoxRels) {
                if (billBox != null) {
                    Object relatedId = billBox.get("eafc_billid");
                    DynamicObject baseBill = baseBillsMap.get(relatedId);
                    // A relation whose bill did not load gets no row.
                    if (Objects.isNull(baseBill)) {
                        continue;
                    }
                    this.createFileEntryRow(baseBill, billBox);
                }
            }
        }
        // In file mode the fpy_advconap2 control is hidden.
        this.getView().setVisible(false, "fpy_advconap2");
    }

    /**
     * Loads every volume whose eafc_box is this box, sorted by serial, highest first, and builds
     * one volume row each.
     */
    private void loadBoxVolume(DynamicObject boxObj) {
        QFilter qFilter = new QFilter("eafc_box", "=", boxObj.getLong("id"));
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume", new String[0]), qFilter.toArray());
        if (volumes != null && volumes.length > 0) {
            List<DynamicObject> volumeList = new ArrayList<>(Arrays.asList(volumes));
            volumeList.sort(Comparator.comparingLong((DynamicObject o) -> o.getInt("eafc_box_serialno")).reversed());
            volumes = volumeList.toArray(new DynamicObject[0]);
            for (DynamicObject volume : volumes) {
                if (volume != null) {
                    this.createVolumeEntryRow(volume);
                }
            }
        }
        // In volume mode the fpy_advcontoolbarap1 toolbar is hidden.
        this.getView().setVisible(false, "fpy_advcontoolbarap1");
    }

    /**
     * Builds one file grid row; enum-coded fields are turned into display names only when the
     * stored code is not blank, otherwise the cell stays empty.
     */
    private void createFileEntryRow(DynamicObject baseBill, DynamicObject boxBill) {
        int rowIndex = this.getModel().createNewEntryRow(FILE_ENTRY_VIEW);
        this.getModel().setValue("eafc_archivenum1", baseBill.getString("eafc_archivenum"), rowIndex);
        this.getModel().setValue("eafc_file_sign1", baseBill.getString("eafc_file_sign"), rowIndex);
        this.getModel().setValue("eafc_file_code1", baseBill.getString("eafc_file_code"), rowIndex);
        this.getModel().setValue("eafc_arcorg1", baseBill.getString("eafc_arcorg.name"), rowIndex);
        this.getModel().setValue("eafc_book_type1", baseBill.getString("eafc_book_type.name"), rowIndex);
        this.getModel().setValue("eafc_period1", baseBill.getString("eafc_period"), rowIndex);
        if (!StringUtil.isBlank(baseBill.getString("eafc_storage_period"))) {
            this.getModel().setValue("eafc_storage_period", EafcBaseBillConstant.StoragePeriod.getEnumByValue(baseBill.getString("eafc_storage_period")).getName(), rowIndex);
        }
        if (!StringUtil.isBlank(baseBill.getString("eafc_entity_status"))) {
            this.getModel().setValue("eafc_entity_status1", EafcBaseBillConstant.EntityStatus.getEnumByValue(baseBill.getString("eafc_entity_status")).getName(), rowIndex);
        }
        this.getModel().setValue("eafc_attachment_count1", baseBill.getString("eafc_attachment_count"), rowIndex);
        this.getModel().setValue("eafc_filecount1", baseBill.getString("eafc_filecount"), rowIndex);
        this.getModel().setValue("eafc_data_stauts1", baseBill.getString("eafc_data_stauts"), rowIndex);
        this.getModel().setValue("eafc_source_system1", baseBill.getString("eafc_source_system"), rowIndex);
        this.getModel().setValue("eafc_open_log1", baseBill.getString("eafc_open_log"), rowIndex);
        if (!StringUtil.isBlank(baseBill.getString("fpy_storage_status"))) {
            this.getModel().setValue("eafc_stock_status1", EafcBaseBillConstant.StockStatus.getEnumByValue(baseBill.getString("fpy_storage_status")).getName(), rowIndex);
        }
        // Box-related columns are filled only when a relation row is given, as loadBoxFile does;
        // rows built for a clicked volume leave them empty.
        if (!StringUtil.isEmpty(boxBill)) {
            this.getModel().setValue("eafc_business1", boxBill.getString("eafc_business.name"), rowIndex);
            this.getModel().setValue("fpy_box_user1", boxBill.getString("fpy_box_user.name"), rowIndex);
            this.getModel().setValue("fpy_box_date1", boxBill.getDate("fpy_box_date"), rowIndex);
            this.getModel().setValue("file_box_serialno", boxBill.getInt("eafc_box_serialno"), rowIndex);
        }
        // The bill id is set on every row, since the removal checks and the serial write-back read
        // it.
        this.getModel().setValue("eafc_billid", baseBill.getLong("id"), rowIndex);
    }

    /**
     * Builds one volume grid row, converting storage period, encryption type, entity status and
     * stock status codes to names only when they are not blank.
     */
    private void createVolumeEntryRow(DynamicObject volume) {
        int rowIndex = this.getModel().createNewEntryRow(VOLUME_ENTRY_VIEW);
        this.getModel().setValue("eafc_archivenum", volume.getString("eafc_archivenum"), rowIndex);
        this.getModel().setValue("eafc_eafc_volume", volume.getString("eafc_eafc_volume"), rowIndex);
        this.getModel().setValue("eafc_volume_name", volume.getString("eafc_volume_name"), rowIndex);
        this.getModel().setValue("eafc_eafc_period", volume.getString("eafc_eafc_period"), rowIndex);
        this.getModel().setValue("eafc_catalogue", volume.getString("eafc_catalogue"), rowIndex);
        this.getModel().setValue("eafc_eafc_business", volume.getString("eafc_eafc_business.name"), rowIndex);
        if (!StringUtil.isBlank(volume.getString("eafc_eafc_storage_period"))) {
            this.getModel().setValue("eafc_eafc_storage_period", EafcVolumeConstant.EafcStoragePeriod.getEnumByValue(volume.getString("eafc_eafc_storage_period")).getName(), rowIndex);
        }
        if (!StringUtil.isBlank(volume.getString("eafc_eafc_encrypt_type"))) {
            this.getModel().setValue("eafc_eafc_encrypt_type", EafcVolumeConstant.EafcEncryptType.getEnumByValue(volume.getString("eafc_eafc_encrypt_type")).getName(), rowIndex);
        }
        this.getModel().setValue("eafc_filecount", volume.getString("eafc_filecount"), rowIndex);
        if (!StringUtil.isBlank(volume.getString("eafc_eafc_eafc_entity_status"))) {
            this.getModel().setValue("eafc_eafc_entity_status", EafcVolumeConstant.EafcEafcEntityStatus.getEnumByValue(volume.getString("eafc_eafc_eafc_entity_status")).getName(), rowIndex);
        }
        this.getModel().setValue("eafc_eafc_pagecount", volume.getString("eafc_pagecount"), rowIndex);
        this.getModel().setValue("eafc_boxcount", volume.getString("eafc_boxcount"), rowIndex);
        this.getModel().setValue("eafc_eafc_check_status", EafcVolumeConstant.EafcCheckStatus.getEnumByValue(volume.getString("eafc_eafc_check_status")).getName(), rowIndex);
        this.getModel().setValue("eafc_shelf_location_obj", volume.getString("eafc_shelf_location_obj.name"), rowIndex);
        this.getModel().setValue("eafc_eafc_open_log", volume.getString("eafc_eafc_open_log"), rowIndex);
        this.getModel().setValue("eafc_volume_user", volume.getString("eafc_volume_user.name"), rowIndex);
        this.getModel().setValue("eafc_volume_time", volume.getString("eafc_volume_time"), rowIndex);
        this.getModel().setValue("eafc_register", volume.getString("eafc_record_person"), rowIndex);
        this.getModel().setValue("eafc_register_time", volume.getString("eafc_record_time"), rowIndex);
        this.getModel().setValue("eafc_eafc_desc", volume.getString("eafc_eafc_desc"), rowIndex);
        this.getModel().setValue("eafc_book_show", volume.getString("eafc_book_show"), rowIndex);
        this.getModel().setValue("eafc_book_total_show", volume.getString("eafc_book_total_show"), rowIndex);
        this.getModel().setValue("eafc_expire_time", volume.getString("eafc_expire_time"), rowIndex);
        this.getModel().setValue("eafc_eafc_arcorg", volume.getString("eafc_arcorg.name"), rowIndex);
        this.getModel().setValue("eafc_box_user1", volume.getString("fpy_box_user.name"), rowIndex);
        this.getModel().setValue("eafc_box_date", volume.getString("fpy_box_date"), rowIndex);
        if (!StringUtil.isBlank(volume.getString("fpy_storage_status"))) {
            this.getModel().setValue("eafc_stock_status", EafcVolumeConstant.StockStatus.getEnumByValue(volume.getString("fpy_storage_status")).getName(), rowIndex);
        }
        // The serial and the volume id are what the save path reads back from this row to update
        // the volume record.
        this.getModel().setValue("volume_box_serialno", volume.getInt("eafc_box_serialno"), rowIndex);
        this.getModel().setValue("eafc_volumeid", volume.getLong("id"), rowIndex);
    }

}
