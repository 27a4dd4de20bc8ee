/*
 * Drives the store configuration form: a new store gets the lowest free four-digit number, and an
 * opened store has its area-config switch turned on when it already has area rows. Area rows in
 * eafc_entryentity are numbered with the width given by eafc_shelf_serial_bit. beforeDoOperation
 * checks a newentry against that width and against the store shelf total, and afterDoOperation
 * then fills the new row's number and its remaining shelf count. Deleting a saved area row adds
 * its key to a JSON list in the parent view's page cache. propertyChanged keeps the area shelf
 * counts within the store shelf count when the switch, width or count changes.
 */
package kd.eafc.store.setting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * 库房配置-表单插件
 */
public class StoreConfigFormPlugin extends AbstractCommonFormPlugin {

    /**
     * Used both by the number query for new stores and by the load of an opened store.
     */
    private static final String ENTITY_NAME = "eafc_store_config_base";             // 实体标识

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The status comes from the opener's show parameter. ADDNEW numbers a new store, and any
        // other status is handled as opening an existing one by storeId.
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            int currentNumber = 1;

            // 1.1、查询已有的库房编号
            QFilter storeStatusFilter = new QFilter("enable", "in", new String[]{"0", "1", "2"});
            // Only stores whose enable value is 0, 1 or 2 are read, so a number held by a store in
            // any other state can be handed out again.
            DynamicObjectCollection storeObjs = QueryServiceHelper.query(ENTITY_NAME, "id, number", storeStatusFilter.toArray());
            if (storeObjs == null || storeObjs.isEmpty()) {
                // 1、若不存在库房流水，则初始化流水1
                String storeNo = getFixedNumber(currentNumber, 4);
                getModel().setValue("number", storeNo);
            } else {
                // 2、到这一步说明存在流水，但是中间可能存在间断
                // 9999 stores already use up every four-digit number, so the number field is left
                // unset and only a tip is shown.
                if (storeObjs.size() >= 9999) {
                    getView().showTipNotification(ResManager.loadKDString("当前设置的库房数量超过最大（9999）设置数量", "StoreConfigFormPlugin_0", "eafc-store"));
                    return;
                }
                List<String> existedNumber = new ArrayList<>(storeObjs.size());
                for (DynamicObject storeObj : storeObjs) {
                    // Numbers are compared as exact strings, so only a zero-padded four-digit
                    // value such as "0012" blocks that candidate.
                    existedNumber.add(storeObj.getString("number"));
                }
                // 3、检查中间是否存在空缺的流水排列，有就返回
                String storeNo = "";
                // Fewer than 9999 numbers exist at this point, so at least one candidate is free
                // and the loop always breaks on it. With 0001, 0002 and 0004 taken, it stops at i
                // = 3 with "0003".
                for (int i = 1; i <= 9999; i++) {
                    storeNo = getFixedNumber(i, 4);
                    if (!(existedNumber.contains(storeNo))) {
                        break;
                    }
                }
                getModel().setValue("number", storeNo);
            }
        } else {
            // The list plugin's showStoreInfo puts this key in the custom params for EDIT and
            // VIEW.
            Long storeId = (Long) getView().getFormShowParameter().getCustomParam("storeId");
            if (storeId == null) {
                getView().showTipNotification(ResManager.loadKDString("找不到库房的id", "StoreConfigFormPlugin_1", "eafc-store"));
                return;
            }
            // 3、获取到库房数据
            BusinessDataServiceHelper.loadSingle(storeId, ENTITY_NAME);
            // Any bound area row means areas are configured, so the switch is set to match the
            // data.
            int rowCount = getView().getModel().getEntryRowCount("eafc_entryentity");
            if (rowCount > 0) {
                // 4、设置是否区域配置的状态
                getModel().setValue("eafc_area_config", true);
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 绑定数据事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Saved rows, meaning those with a non-null and non-zero key, get their shelf count
        // locked. New rows keep the field editable, so only unsaved areas can be resized here.
        DynamicObjectCollection areaInfos = getModel().getEntryEntity("eafc_entryentity");
        for (int i = 0; i < areaInfos.size(); i++) {
            DynamicObject areaInfo = areaInfos.get(i);
            if (areaInfo == null) {
                continue;
            }
            Object areaPkValue = areaInfo.getPkValue();
            if (areaPkValue != null && ((Long) areaPkValue).longValue() != 0) {
                getView().setEnable(false, i, "eafc_area_shelf_num");
            } else {
                getView().setEnable(true, i, "eafc_area_shelf_num");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("newentry".equals(operationKey)) {
            // 1、校验所需的数据
            String bitNum = (String) getModel().getValue("eafc_shelf_serial_bit");
            int entryRowCount = getModel().getEntryRowCount("eafc_entryentity");
            // 2.1、当前分录行数超过用户设置的流水号最大位数
            if (String.valueOf(entryRowCount).length() > Integer.parseInt(bitNum)) {
                getView().showTipNotification(ResManager.loadKDString("行数超过位制设置的最大流水号，不允许新增", "StoreConfigFormPlugin_2", "eafc-store"));
                args.setCancel(true);
                return;
            }
            // 2.2、校验当前区域编号是否超过了位制设置的值
            checkShelfNum(args, bitNum);
        } else if ("deleteentry".equals(operationKey)) {
            int currentRowIndex = getModel().getEntryCurrentRowIndex("eafc_entryentity");
            String areaStatus = (String) getModel().getValue("eafc_area_status", currentRowIndex);
            // 1、若选中的区域为在用状态，不允许删除
            if ("1".equals(areaStatus)) {
                getView().showTipNotification(ResManager.loadKDString("不允许删除在用状态的区域", "StoreConfigFormPlugin_3", "eafc-store"));
                args.setCancel(true);
                return;
            }
            // 2、区域不为在用状态时，若区域已经保存过，则将被删的分录存入到缓存中
            Object focusRowPkValue = getModel().getEntryRowEntity("eafc_entryentity", currentRowIndex).getPkValue();
            // Only rows already saved are recorded. An unsaved row has nothing stored to remove.
            if (focusRowPkValue != null && ((Long) focusRowPkValue).longValue() != 0) {
                // 2.1、获取之前已删除的区域pk
                String deletedPkStr = getView().getParentView().getPageCache().get("deletedAreaPks");
                JSONArray deletedPkArray = new JSONArray();
                if (!StringUtils.isEmpty(deletedPkStr)) {
                    deletedPkArray = JSON.parseArray(deletedPkStr);
                }
                //  2.2、当前的区域pk之前没有记录过，存入到缓存中
                if (!(deletedPkArray.contains(focusRowPkValue))) {
                    deletedPkArray.add(focusRowPkValue);
                    getView().getParentView().getPageCache().put("deletedAreaPks", deletedPkArray.toJSONString());
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 校验执行成功，才执行
        if (afterDoOperationEventArgs.getOperationResult() == null || afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if ("newentry".equals(operateKey)) {
                // 1、获取当前行
                int currentIndex = getModel().getEntryCurrentRowIndex("eafc_entryentity");
                DynamicObjectCollection areaInfoObjs = getModel().getEntryEntity("eafc_entryentity");
                List<String> allAreaNoList = new ArrayList<>(areaInfoObjs.size());
                Integer allAreaShelfNum = 0;
                for (int i = 0; i < areaInfoObjs.size(); i++) {
                    DynamicObject areaInfo = areaInfoObjs.get(i);
                    String areaNo = areaInfo.getString("eafc_area_no");
                    // The sum covers every row, the new one included.
                    allAreaShelfNum += areaInfo.getInt("eafc_area_shelf_num");
                    if (!StringUtils.isEmpty(areaNo)) {
                        allAreaNoList.add(areaNo);
                    }
                }

                // 2、获取最新的位制数据
                String areaNo = null;
                String bitNum = (String) getModel().getValue("eafc_shelf_serial_bit");
                int bitLength = Integer.parseInt(bitNum);
                // Tries 1 to 99 at the configured width and stops at the first number not in use.
                // With width 2 and "01" and "02" taken, it gives "03". With width 1, i = 10 yields
                // null, which is never in the list, so the loop ends with null.
                for (int i = 1; i < 100; i++) {
                    areaNo = getFixedNumber(i, bitLength);
                    if (!allAreaNoList.contains(areaNo)) {
                        break;
                    }
                }

                // 3、同时设置最新的流水号对应的值
                DynamicObject dataEntity = getModel().getDataEntity();
                Integer storeShelfNum = (Integer) dataEntity.getInt("eafc_shelf_num");
                if (storeShelfNum == null) {
                    return;
                }
                getModel().setValue("eafc_area_no", areaNo, currentIndex);
                // The new row gets the shelves not yet given to any area. Example: store 10, rows
                // summing to 7, so the new row gets 3.
                getModel().setValue("eafc_area_shelf_num", storeShelfNum - allAreaShelfNum, currentIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("eafc_area_config".equals(propName)) {
            // Turning the switch on gives the first row the whole store count if it has none and
            // zeroes every other row. Turning it off removes all area rows.
            boolean isSetArea = (Boolean) e.getChangeSet()[0].getNewValue();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("eafc_entryentity");
            if (isSetArea) {
                for (int index = 0; index < entryEntity.size(); index++) {
                    DynamicObject entry = entryEntity.get(index);
                    if (index == 0) {
                        // 获取有无区域货架数，无则等于当前库房
                        int shelfNum = entry.getInt("eafc_area_shelf_num");
                        if (shelfNum == 0) {
                            getModel().setValue("eafc_area_shelf_num", getModel().getValue("eafc_shelf_num"), index);
                        }
                    } else {
                        getModel().setValue("eafc_area_shelf_num", 0, index);
                    }
                }
            } else {
                if (!entryEntity.isEmpty()) {
                    getModel().deleteEntryData("eafc_entryentity");
                }
            }
        } else if ("eafc_shelf_serial_bit".equals(propName)) {
            // The store count is cleared between beginInit and endInit, and updateView then
            // refreshes its control. The old count no longer fits the new width and must be
            // entered again.
            getModel().beginInit();
            getModel().setValue("eafc_shelf_num", null);
            getModel().endInit();
            getView().updateView("eafc_shelf_num");
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("eafc_entryentity");
            // Area numbers were generated with the old width, so the rows are dropped while areas
            // are configured.
            if (dataEntity.getBoolean("eafc_area_config")) {
                if (!entryEntity.isEmpty()) {
                    getModel().deleteEntryData("eafc_entryentity");
                }
            }
        } else if ("eafc_shelf_num".equals(propName)) {
            // 1、获取当前行数据
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("eafc_entryentity");
            if (entryEntity.isEmpty()) {
                return;
            }
            // A store count below the summed area counts collapses the areas to the first row.
            // Example: rows 4 and 3 (total 7) with a new store count of 5: row 2 is deleted and
            // row 1 is set to 5.
            int areaShelfNumTotal = 0;
            for (DynamicObject entry : entryEntity) {
                areaShelfNumTotal += entry.getInt("eafc_area_shelf_num");

            }
            int shelfNum = (Integer) getModel().getValue("eafc_shelf_num");
            if (shelfNum < areaShelfNumTotal) {
                // 2、分录数据置零（只保留第一行），从末行开始删除以免行号偏移
                for (int rowIndex = entryEntity.size() - 1; rowIndex >= 0; rowIndex--) {
                    if (rowIndex == 0) {
                        getModel().setValue("eafc_area_shelf_num", shelfNum, rowIndex);
                    } else {
                        getModel().deleteEntryRows("eafc_entryentity", new int[]{rowIndex});
                    }
                }
            }
        }
    }

    /**
     * A new empty list is returned on each call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * 将数字按指定长度补零生成编号，数字位数超过长度时返回null
     */
    public static String getFixedNumber(int num, int len) {
        if (String.valueOf(num).length() > len) {
            return null;
        }
        // Pads with zeros to len digits: (7, 4) gives "0007", while (123, 2) returned null above.
        return String.format("%0" + String.valueOf(len) + "d", BigInteger.valueOf(num));
    }

    /**
     * 检查区域编号是否超过设置的位制，以及区域货架数之和是否超过库房货架数
     */
    private void checkShelfNum(BeforeDoOperationEventArgs args, String bitNum) {
        // Builds the same number list and shelf total as the newentry branch of afterDoOperation.
        // The check runs before the new row exists.
        DynamicObjectCollection areaInfoObjs = getModel().getEntryEntity("eafc_entryentity");
        List<String> allAreaNoList = new ArrayList<>(areaInfoObjs.size());
        Integer allAreaShelfNum = 0;
        for (int i = 0; i < areaInfoObjs.size(); i++) {
            DynamicObject areaInfo = areaInfoObjs.get(i);
            String areaNo = areaInfo.getString("eafc_area_no");
            allAreaShelfNum += areaInfo.getInt("eafc_area_shelf_num");
            if (!StringUtils.isEmpty(areaNo)) {
                allAreaNoList.add(areaNo);
            }
        }

        // 1、获取最新的位制数据
        String areaNo = null;
        for (int i = 1; i < 100; i++) {
            areaNo = getFixedNumber(i, Integer.parseInt(bitNum));
            if (!allAreaNoList.contains(areaNo)) {
                break;
            }
        }

        // A null number means the loop passed the widest value the width allows, for example width
        // 1 with "1" to "9" taken.
        if (StringUtils.isEmpty(areaNo)) {
            getView().showTipNotification(ResManager.loadKDString("区域编号超过设置的位制【", "StoreConfigFormPlugin_4", "eafc-store") + bitNum + ResManager.loadKDString("位制】", "StoreConfigFormPlugin_5", "eafc-store"));
            args.setCancel(true);
            return;
        }

        // 2、若库房密集架已经设置，则需要判断区域设置的密集货架组之和是否超过库房设置的货架数量
        if (StringUtils.isNotBlank(getModel().getValue("eafc_shelf_num"))) {
            Integer storeShelfNum = (Integer) getModel().getValue("eafc_shelf_num");
            // Example: store count 8 with area rows summing to 9 cancels the new row.
            if (storeShelfNum < allAreaShelfNum) {
                getView().showTipNotification(ResManager.loadKDString("区域设置的密集架组数不能超过库房设置的密集架组数", "StoreConfigFormPlugin_6", "eafc-store"));
                args.setCancel(true);
            }
        }
    }
}
