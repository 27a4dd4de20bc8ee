/*
 * Runs the store list: new and view open the store configuration form as a modal dialog, in EDIT
 * when no shelf of the store's areas holds boxes and in VIEW otherwise. Delete works in two steps:
 * beforeDoOperation gathers the area keys of the selected stores, refuses when any related shelf
 * holds boxes, and caches the area and shelf keys in the page cache. afterDoOperation reads those
 * keys and, only after the store delete succeeded, deletes the shelves and the floor records under
 * them. import_store opens a relations dialog whose close event returns here as sync_import.
 */
package kd.eafc.store.setting;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

/**
 * 库房设置-列表插件
 */
public class StoreSettingListPlugin extends AbstractCommonListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The eafc_edit control must be a Label. Its clicks reach click() through this listener.
        Label label = getControl("eafc_edit");
        label.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        evt.getItemKey();
    }

    /**
     * "new" and "view" open the custom configuration form and cancel the standard operation.
     * "delete" goes ahead only when no related shelf holds boxes; the shelves are removed once it
     * succeeded (afterDoOperation). "import_store" opens a dialog and still lets the standard
     * operation run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("delete".equals(operate.getOperateKey())) {
            // 1、获取到选中的行
            ListSelectedRowCollection rows = getSelectedRows();
            // 2、根据获取的数据将满足条件的删除
            // A false result, whether from no selection, no areas or shelves with boxes, stops the
            // store deletion.
            if (!deleteArea(rows)) {
                args.setCancel(true);
            }
        } else if ("new".equals(operate.getOperateKey())) {
            showStoreInfo(OperationStatus.ADDNEW, null);
            args.setCancel(true);
        } else if ("view".equals(operate.getOperateKey())) {
            // 1、校验当前库房是否能进行编辑
            boolean isEdit = checkBox();
            if (isEdit) {
                // The focused row key is cast to Long and becomes the storeId read by the
                // configuration form.
                showStoreInfo(OperationStatus.EDIT, (Long) getFocusRowPkId());
            } else {
                showStoreInfo(OperationStatus.VIEW, (Long) getFocusRowPkId());
            }
            args.setCancel(true);
        } else if ("import_store".equals(operate.getOperateKey())) {
            // Unlike new and view, the standard import_store operation is not cancelled and still
            // runs after the dialog opens.
            importStore();
        }
    }

    /**
     * After a successful store delete, removes the shelves of its areas and their sections, as
     * deleteShelf kept them in the page cache.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // An absent key means deleteShelf never finished, so there is nothing to remove.
        String areaPks = getPageCache().get("deleteAreaPks");
        if (!"delete".equals(args.getOperateKey()) || StringUtils.isEmpty(areaPks)) {
            return;
        }
        // The keys are removed before the success check, so a failed delete leaves nothing behind
        // for the next delete.
        getPageCache().remove("deleteAreaPks");
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        // 3、最后删除区域关联的货架
        DeleteServiceHelper.delete("eafc_shelf_config", new QFilter("eafc_area_fid", "in", JSON.parseArray(areaPks, Long.class)).toArray());
        // The shelf key set was cached as JSON. A store with areas but no shelves stores "[]", so
        // the floor delete is skipped.
        List<Long> shelfPkValues = JSON.parseArray(getPageCache().get("deleteShelfPks"), Long.class);
        if (!shelfPkValues.isEmpty()) {
            DeleteServiceHelper.delete("eafc_floor_config_base", new QFilter("eafc_shelf_fid", "in", shelfPkValues).toArray());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        control.getKey();
    }


    /**
     * 显示库房详细信息
     */
    private void showStoreInfo(OperationStatus operationStatus, Long storeId) {
        // For new, storeId is null and no custom param is set, so the configuration form takes its
        // ADDNEW branch.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eafc_store_config_process");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (storeId != null) {
            formShowParameter.setCustomParam("storeId", storeId);
        }
        formShowParameter.setStatus(operationStatus);
        getView().showForm(formShowParameter);
    }

    /**
     * 删除库房
     */
    private boolean deleteArea(ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选中数据", "StoreSettingListPlugin_0", "eafc-store"));
            return false;
        }
        Object[] idArray = rows.getPrimaryKeyValues();
        // All selected stores are loaded in one call by their list keys.
        DynamicObject[] storeInfos = BusinessDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType("eafc_store_config_base"));
        List<Long> needRemoveObjPks = new ArrayList<>(8);
        if (storeInfos == null || storeInfos.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("找不到库房信息", "StoreSettingListPlugin_1", "eafc-store"));
            return false;
        } else {
            for (int i = 0; i < storeInfos.length; i++) {
                DynamicObject storeInfo = storeInfos[i];
                if (storeInfo != null) {
                    DynamicObjectCollection areaInfos = storeInfo.getDynamicObjectCollection("eafc_entryentity");
                    for (DynamicObject areaInfo : areaInfos) {
                        if (areaInfo == null) {
                            continue;
                        }
                        // Area keys from every selected store are collected into one list. The
                        // areas of all of them are checked together.
                        needRemoveObjPks.add((Long) areaInfo.getPkValue());
                    }
                }
            }
            // A selection whose stores have no area rows is refused.
            if (needRemoveObjPks.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("找不到区域信息", "StoreSettingListPlugin_2", "eafc-store"));
                return false;
            }
        }
        return deleteShelf(needRemoveObjPks);
    }

    /**
     * 删除区域关联的货架: checks that no shelf of the areas holds boxes and keeps the shelves for
     * afterDoOperation to delete.
     */
    private boolean deleteShelf(List<Long> needRemoveAreaPks) {
        // The same area keys select the shelves to check here and the shelves afterDoOperation
        // deletes, so both steps cover the same rows.
        QFilter areaIdFilter = new QFilter("eafc_area_fid", "in", needRemoveAreaPks);
        // Reads only id and box usage. The first shelf with boxes stops the check before anything
        // is cached, so afterDoOperation deletes nothing.
        DynamicObjectCollection shelfObjs = QueryServiceHelper.query("eafc_shelf_config", "id, eafc_box_used", areaIdFilter.toArray());
        // A set keeps each shelf key once even if the query returns it more than once.
        Set<Long> shelfPkValues = new HashSet<>(8);
        if (shelfObjs != null && !shelfObjs.isEmpty()) {
            // 2、校验货架是否已上架盒子
            for (DynamicObject shelfObj : shelfObjs) {
                if (shelfObj == null) {
                    continue;
                }
                shelfPkValues.add((Long) shelfObj.getPkValue());
                int usedBox = shelfObj.getInt("eafc_box_used");
                if (usedBox > 0) {
                    getView().showTipNotification(ResManager.loadKDString("库房中含有已上架盒子，不允许删除", "StoreSettingListPlugin_3", "eafc-store"));
                    return false;
                }
            }
        }

        // 3、the shelves go in afterDoOperation, once the store delete succeeded
        getPageCache().put("deleteAreaPks", JSON.toJSONString(needRemoveAreaPks));
        getPageCache().put("deleteShelfPks", JSON.toJSONString(shelfPkValues));
        return true;
    }

    /**
     * 检查当前库房是否已经上架过档案盒
     *     1、库房区域中如果有一个货架已上架，则此库房不允许编辑
     */
    private boolean checkBox() {
        // 1、获取当前被选中的列表数据
        Object focusRowPkId = getFocusRowPkId();
        // Only the focused row is checked, not the whole selection.
        DynamicObject storeInfo = BusinessDataServiceHelper.loadSingle(focusRowPkId, EntityMetadataCache.getDataEntityType("eafc_store_config_base"));
        List<Long> checkPks = new ArrayList<>(8);
        if (storeInfo != null) {
            // 2、获取当前行中的区域信息
            DynamicObjectCollection areaInfos = storeInfo.getDynamicObjectCollection("eafc_entryentity");
            for (DynamicObject areaInfo : areaInfos) {
                if (areaInfo == null) {
                    continue;
                }
                checkPks.add((Long) areaInfo.getPkValue());
            }
        }

        // A store without areas has no shelves to check and opens in EDIT.
        if (!checkPks.isEmpty()) {
            QFilter areaIdFilter = new QFilter("eafc_area_fid", "in", checkPks);
            DynamicObjectCollection shelfObjs = QueryServiceHelper.query("eafc_shelf_config", "id, eafc_box_used", areaIdFilter.toArray());
            if (shelfObjs != null && !shelfObjs.isEmpty()) {
                // 4、根据获取的区域信息，校验货架是否已上架档案盒
                for (DynamicObject shelfObj : shelfObjs) {
                    if (shelfObj == null) {
                        continue;
                    }
                    int usedBox = shelfObj.getInt("eafc_box_used");
                    // The tip is shown here, and the caller still opens the store, but in VIEW.
                    if (usedBox > 0) {
                        getView().showTipNotification(ResManager.loadKDString("该库房已上架档案盒，无法进行编辑", "StoreSettingListPlugin_4", "eafc-store"));
                        return false;
                    }
                }
            }
        }
        return true;
    }
    public void importStore() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_relations_dialog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // billType tells the dialog which entity is being imported.
        showParameter.setCustomParam("billType", "eafc_store_config_base");

        // 设置关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(this, "sync_import"));


        getView().showForm(showParameter);
    }
}
