/*
 * Runs a three-step wizard that creates or edits a store, showing each step as a sub-form in a tab
 * container. The form ids in PROCESS_FORM_ARR serve as the step order, as tab keys and as the
 * page-cache keys that hold each sub-form's page id. The step index, highlighted step, cached
 * shelf JSON, deleted area keys and the close confirmation all live in the page cache. Moving
 * forward validates the current sub-form and hands store and area data as JSON to the next one;
 * moving back from shelves saves and caches the shelf rows. Saving writes the store with new area
 * rows, generated shelf and node records, and its organisation relation rows.
 */
package kd.eafc.store.setting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.tree.StoreAreaInfoDto;
import kd.eafc.store.common.StringUtil;

/**
 * Implements WizardStepsListener so the wizard control can report step clicks to update.
 * Navigation itself is driven by the pre_step, next_step and eafc_save operations, which
 * afterDoOperation handles.
 */
public class StoreConfigProcessFormPlugin extends AbstractFormPlugin implements WizardStepsListener {


    /**
     * 当前步骤索引缓存键
     */
    private static final String STORE_SHELF_INDEX = "STORE_SHELF_INDEX";

    /**
     * 库房设置
     */
    private static final String STORE_SHELF_INFO_CACHE_KEY = "store_shelf_info";

    /**
     * 区域设置
     */
    private static final String AREA_SHELF_INFO_CACHE_KEY = "area_shelf_info";

    /**
     * 设置库房过程中对应的动态表单标识
     */
    private static final String[] PROCESS_FORM_ARR = new String[]{
            "eafc_sc_store",
            "eafc_sc_shelf",
            "fpy_sc_selorg"
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // setStepStatus moves this same wizard control, which keeps its highlighted step in line
        // with the active tab.
        Wizard wizard = this.getControl("eafc_wizardap");
        wizard.addWizardStepsListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Starts every opening of the wizard on step 0 with the store sub-form. For a new store no key
     * is passed, so a blank store bill opens. For other statuses the storeId custom parameter,
     * cast to Long, is passed, and showStoreSetting opens that stored bill when the value is
     * positive.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache pageCache = this.getView().getPageCache();
        // The index is kept as a decimal string because the page cache holds strings.
        // afterDoOperation parses it back and uses it to pick the current entry of
        // PROCESS_FORM_ARR.
        pageCache.put(STORE_SHELF_INDEX, String.valueOf(0));

        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            //新建库房
            //加载库房设置
            showStoreSetting("eafc_sc_store", this.getView().getFormShowParameter().getStatus(), null, null);

        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            //编辑库房
            showStoreSetting("eafc_sc_store", this.getView().getFormShowParameter().getStatus(), null, (Long) this.getView().getFormShowParameter().getCustomParam("storeId"));
        } else {
            // Any status other than new or edit, such as view, loads the store the same way as
            // edit.
            showStoreSetting("eafc_sc_store", this.getView().getFormShowParameter().getStatus(), null, (Long) this.getView().getFormShowParameter().getCustomParam("storeId"));
        }
        // On the first step only the next button stays visible, so pre_step cannot be triggered
        // while the index is 0.
        this.getView().setVisible(Boolean.FALSE, "eafc_pre_step", "eafc_save");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    /**
     * Handles the wizard buttons after their operations run. The current step is the cached index
     * into PROCESS_FORM_ARR: 0 is store settings, 1 is shelf settings and 2 is organisation
     * selection. pre_step and next_step move the index by one, activate the matching tab, move the
     * wizard highlight and toggle buttons, so the first step shows only next and the last shows
     * only previous and save. eafc_save saves the shelf sub-form, checks the organisation step and
     * calls saveData.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //步骤选项卡
        Tab tab = this.getControl("eafc_tabap");
        IPageCache pageCache = this.getView().getPageCache();
        // afterCreateNewData sets this to "0" and each move rewrites it, so it is present whenever
        // a button fires.
        Integer shelfIndex = Integer.parseInt(pageCache.get(STORE_SHELF_INDEX));
        //当前子页面
        String currentPage = PROCESS_FORM_ARR[shelfIndex];
        if ("pre_step".equals(operateKey)) {
            //上一步
            Integer prevShelfIndex = shelfIndex - 1;
            // No lower bound is checked here. The previous button is hidden on step 0, so the
            // decremented index stays within the array.
            String prevPage = PROCESS_FORM_ARR[prevShelfIndex];
            tab.activeTab(prevPage);

            // Only going back from shelves to the store step carries shelf data. The shelf
            // sub-form runs its own save_shelf operation, then fillAreaInfo copies its rows' JSON
            // into the page cache. getStoreInfo reads that cache on the next forward step, so the
            // shelf page is refilled with what the user entered.
            if ("eafc_sc_store".equals(prevPage) && "eafc_sc_shelf".equals(currentPage)) {
                //获取上一次状态
                String currentStepStr = this.getPageCache().get("currentStep");
                // setStepStatus writes currentStep. When it is empty or "0", the shelf data is
                // neither saved nor cached, and the return also skips the button, wizard and index
                // updates below.
                if (StringUtils.isEmpty(currentStepStr) || "0".equals(currentStepStr)) {
                    return;
                }

                String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
                if (StringUtils.isNotEmpty(shelfPageId)) {
                    this.getView().getView(shelfPageId).invokeOperation("save_shelf");
                }
                //缓存密集架设置信息
                fillAreaInfo();
            }

            if (prevShelfIndex <= 0) {
                this.getView().setVisible(Boolean.FALSE, "eafc_pre_step", "eafc_save");
                this.getView().setVisible(Boolean.TRUE, "eafc_next_step");
            } else {
                this.getView().setVisible(Boolean.FALSE, "eafc_save");
                this.getView().setVisible(Boolean.TRUE, "eafc_pre_step", "eafc_next_step");
            }

            // The cached index is written last, after the tab, the buttons and the wizard
            // highlight have moved.
            setStepStatus(prevShelfIndex);
            pageCache.put(STORE_SHELF_INDEX, prevShelfIndex + "");
        } else if ("next_step".equals(operateKey)) {
            // A failed check shows its own tip and leaves everything as it was, so the wizard
            // stays on the current step.
            if (validateStep(currentPage)) {
                Integer nextShelfIndex = shelfIndex + 1;
                String nextPage = PROCESS_FORM_ARR[nextShelfIndex];
                //数据准备
                JSONArray storeInfoArray = new JSONArray();
                // Data is gathered only when leaving the store step. When leaving the shelf step
                // the array stays empty, because the organisation page is built from its own JSON
                // below.
                if ("eafc_sc_store".equals(currentPage)) {
                    //准备区域的基本信息
                    storeInfoArray = getStoreInfo();
                    // An empty array means getStoreInfo either showed a tip or found no rows, so
                    // the wizard does not advance.
                    if (storeInfoArray == null || storeInfoArray.isEmpty()) {
                        return;
                    }
                }
                // showStoreSetting caches page ids under the form id. A blank value means that
                // sub-form has not been shown yet.
                String pageId = this.getPageCache().get(nextPage);

                //跳转
                if ("fpy_sc_selorg".equals(nextPage)) {
                    // The organisation page is shown only the first time. After that the cached
                    // page is simply re-activated, so its entries survive moving back and forth.
                    // The shelf page, by contrast, is shown again on each forward step with
                    // freshly built data.
                    if (StringUtils.isBlank(pageId)) {
                        JSONObject pageJson = new JSONObject();
                        String storePageId = this.getPageCache().get("eafc_sc_store");
                        if (storePageId.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("找不到当前库房信息 无法跳转到授权组织", "StoreConfigProcessFormPlugin_0", "eafc-store"));
                            return;
                        }
                        // The store id is sent only when the store sub-form's entity has a
                        // non-zero id; otherwise the empty object {} is sent. With id 123 the
                        // organisation page receives {"id":123}.
                        DynamicObject dataEntity = this.getView().getView(storePageId).getModel().getDataEntity();
                        if (dataEntity != null){
                            long storeId = dataEntity.getLong("id");
                            if (storeId != 0){
                                pageJson.put("id",storeId);
                            }
                        }
                        showStoreSetting(nextPage, this.getView().getFormShowParameter().getStatus(), pageJson.toString(), null);
                    }
                } else {
                    // Only the shelf page reaches this branch, since it is the only other forward
                    // target. It receives the array from getStoreInfo as its data parameter: one
                    // object per area, or one for the whole store. showStoreSetting then caches
                    // the page id of the form it has just shown.
                    showStoreSetting(nextPage, this.getView().getFormShowParameter().getStatus(), storeInfoArray.toString(), null);
                }

                tab.activeTab(nextPage);
                setStepStatus(nextShelfIndex);

                // With three steps the last index is 2. Reaching it shows previous and save and
                // hides next.
                if (nextShelfIndex >= PROCESS_FORM_ARR.length - 1) {
                    this.getView().setVisible(Boolean.TRUE, "eafc_pre_step", "eafc_save");
                    this.getView().setVisible(Boolean.FALSE, "eafc_next_step");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "eafc_save");
                    this.getView().setVisible(Boolean.TRUE, "eafc_pre_step", "eafc_next_step");
                }
                pageCache.put(STORE_SHELF_INDEX, nextShelfIndex + "");
            }
        } else if ("eafc_save".equals(operateKey)) {
            //获取到密集柜页面组件，并进行保存
            String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
            // The shelf sub-form runs its save_shelf operation before saveData reads anything from
            // its rows.
            if (StringUtils.isNotEmpty(shelfPageId)) {
                this.getView().getView(shelfPageId).invokeOperation("save_shelf");
            }

            //判断如果是面板管控需要判断用户是否录入了组织
            String selOrgPageId = this.getPageCache().get("fpy_sc_selorg");
            if (StringUtils.isNotBlank(selOrgPageId)){
                IFormView orgView = this.getView().getView(selOrgPageId);
                if (orgView != null){
                    DynamicObjectCollection selOrgCol = orgView.getModel().getEntryEntity("fpy_entryentity");
                    String ctrlStrategy = (String) orgView.getModel().getValue("fpy_ctrlstrategy");
                    // Strategy "2" needs at least one organisation row; without one the save stops
                    // with a tip before saveData runs. Other strategies pass, and so does an
                    // organisation page that was never opened.
                    if ("2".equals(ctrlStrategy) && selOrgCol.isEmpty()){
                        this.getView().showTipNotification(ResManager.loadKDString("请录入分配库房组织","StoreConfigProcessFormPlugin_1","eafc-store"));
                        return;
                    }
                }
            }

            saveData();
        }
    }

    /**
     * 验证是否可以进入下一步
     */
    private boolean validateStep(String currentPage) {
        // Only the store and shelf steps are checked: the store page with validateStoreSetting,
        // and the shelf page with the no-argument validateShelfSetting, which checks end-number
        // width only. The organisation step and any other page pass, because isAccess starts as
        // true.
        boolean isAccess = true;
        if ("eafc_sc_store".equals(currentPage)) {
            //当前是库房设置页面
            isAccess = validateStoreSetting();
        } else if ("eafc_sc_shelf".equals(currentPage)) {
            //当前是密集架设置页面
            isAccess = validateShelfSetting();
        } else if ("fpy_sc_selorg".equals(currentPage)) {
        }
        return isAccess;
    }

    @Override
    public void update(StepEvent stepEvent) {
        stepEvent.getValue();

    }

    private void loadShelfData() {

    }

    /**
     * For any status but new, closing refreshes the parent list and closes without a prompt. For a
     * new store the first close is cancelled and a yes/no confirm is shown. Answering yes stores
     * "quit" as confirm_result and closes again, so the second pass only refreshes the parent.
     * successSave stores the same value before closing, so a saved store closes without the
     * prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String confirmResult = this.getView().getPageCache().get("confirm_result");

        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("exit_confirm_back", this);
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            //编辑的时候直接刷新列表
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
                return;
            }
            return;
        }
        if (StringUtils.isEmpty(confirmResult)) {
            this.getView().showConfirm(ResManager.loadKDString("库房信息没有保存，是否确认退出", "StoreConfigProcessFormPlugin_2", "eafc-store"), MessageBoxOptions.YesNo,
                    callBackListener);
            // Cancelling keeps the wizard open while the confirm is pending. confirmCallBack
            // performs the actual close.
            e.setCancel(true);
        } else {
            IFormView parentView = this.getView().getParentView();

            if (parentView != null) {
                parentView.invokeOperation("refresh");
                // successSave has told the list "保存成功" already; a new store left unsaved after
                // the confirm must not be reported as saved.
            }

        }
    }

    /**
     * Only the exit confirm is handled. A "No" answer leaves confirm_result empty, so the next
     * close attempt asks again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String backId = messageBoxClosedEvent.getCallBackId();
        if ("exit_confirm_back".equals(backId)) {
            String resultValue = messageBoxClosedEvent.getResultValue();
            if ("Yes".equals(resultValue)) {
                this.getView().getPageCache().put("confirm_result", "quit");
                this.getView().close();
            }
        }
    }

    /**
     * 保存数据
     */
    private void saveData() {
        // Saves the wizard in one of three ways. Editing without ever opening the shelf page
        // updates the store header and area fields, drops deleted areas, saves, renames shelves
        // and syncs organisations. Editing where every shelf row has allowEdit false does the same
        // without renaming. Otherwise, for a new store or for new editable rows, one area row is
        // appended per editable shelf row, shelves and nodes are generated, and store,
        // organisations, shelves and nodes are saved in that order. Any failed check or failed
        // store save returns before successSave, leaving the wizard open.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String storePageId = this.getPageCache().get("eafc_sc_store");
        DynamicObject storeObj;

        // A new store starts from an empty entity filled from the store page. An edited store is
        // reloaded from the database by the page entity's key and then overwritten with page
        // values, so its stored area rows keep their keys.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            //新增状态
            storeObj = BusinessDataServiceHelper.newDynamicObject("eafc_store_config_base");
            setNewStoreObj(storePageId, storeObj);
        } else {
            Object pkValue = this.getView().getView(storePageId).getModel().getDataEntity().getPkValue();
            storeObj = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_store_config_base");
            //编辑状态
            updateStoreObj(storePageId, storeObj);
        }
        // These are read after the page values are copied in, so new shelf numbers and names use
        // what the user typed.
        String storeNo = storeObj.getString("number");
        String storeName = storeObj.getString("name");

        //验证是否合理
        boolean isStoreAccess = validateStoreSetting();

        //准备密集架基本信息
        String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
        // This path applies only to edit when the shelf step was never opened. The stored shelf
        // data stays as it is, and only the header and area fields change.
        if (OperationStatus.EDIT.equals(operationStatus) && StringUtils.isEmpty(shelfPageId)) {
            String deletedAreaPkStr = this.getView().getPageCache().get("deletedAreaPks");
            //只需要更新主数据数据
            //密集架的信息在上一步进行保存了
            // Every area row on the store page must already have a key, so no area may be added
            // without passing through the shelf step.
            if (!getIsSetShelf()) {
                this.getView().showTipNotification(ResManager.loadKDString("未设置密集架信息无法保存", "StoreConfigProcessFormPlugin_4", "eafc-store"));
                return;
            }
            // The store check ran above for every path, but this path looks at its result only
            // after the shelf-row check.
            if (!isStoreAccess) {
                return;
            }

            if (StringUtils.isNotEmpty(deletedAreaPkStr)) {
                // The cache holds a JSON array of area keys. Each entry is cast to Long before
                // deleteArea removes those rows and their shelves.
                JSONArray deletedAreaPkValueArray = JSON.parseArray(deletedAreaPkStr);
                if (deletedAreaPkValueArray != null && !deletedAreaPkValueArray.isEmpty()) {
                    List<Long> areaPkValues = new ArrayList<>(deletedAreaPkValueArray.size());
                    for (int i = 0; i < deletedAreaPkValueArray.size(); i++) {
                        areaPkValues.add((Long) deletedAreaPkValueArray.get(i));
                    }
                    deleteArea(areaPkValues, storeObj);
                }
            }

            // Both run before the single store save, so the area fields from the store page and
            // the organisation strategy are written together with the header.
            updateAreaInfo(storeObj);
            updateCtrlStrategy(storeObj);

            OperationResult storeResult = SaveServiceHelper.saveOperate("eafc_store_config_base", new DynamicObject[]{storeObj}, OperateOption.create());
            // A failed store save returns before the shelves are renamed and the orgs synced.
            if (!storeResult.isSuccess()) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败:", "StoreConfigProcessFormPlugin_7", "eafc-store")
                        + storeResult.getAllErrorOrValidateInfo());
                return;
            }
            // Runs only after a successful store save, so shelf names are rebuilt from the saved
            // store name and area names.
            updateShelfName(storeObj);

            updateStoreOrg(storeObj);

            successSave();
            return;
        }

        // validateShelfSetting fills this list with one DTO per editable shelf row, in row order.
        // Rows with allowEdit false are left out.
        List<StoreAreaInfoDto> shelfInfoArray = new ArrayList<>(8);
        boolean isShelfAccess = validateShelfSetting(shelfInfoArray);


        // Each check has already shown its own tip.
        if (!isStoreAccess || !isShelfAccess) {

            return;
        }
        // Areas deleted on the store page are removed on this edit path as well.
        String deletedAreaPkStr = this.getView().getPageCache().get("deletedAreaPks");
        if (OperationStatus.EDIT.equals(operationStatus) && StringUtils.isNotEmpty(deletedAreaPkStr)) {
            // This reads the same cache as the path above, parsed directly into Long values.
            // deleteArea removes those rows from storeObj and deletes their shelves and nodes
            // immediately. The removal of the rows themselves is written by the store save below.
            deleteArea(JSON.parseArray(deletedAreaPkStr, Long.class), storeObj);
        }
        // In edit with no editable rows the shelves already exist, so only the header, area fields
        // and orgs are updated.
        if (OperationStatus.EDIT.equals(operationStatus) && shelfInfoArray.isEmpty()) {
            //只需要更新主数据数据
            //密集架的信息在上一步进行保存了
            updateAreaInfo(storeObj);
            updateCtrlStrategy(storeObj);
            //直接保存
            OperationResult storeResult = SaveServiceHelper.saveOperate("eafc_store_config_base", new DynamicObject[]{storeObj}, OperateOption.create());
            if (!storeResult.isSuccess()) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败:", "StoreConfigProcessFormPlugin_7", "eafc-store")
                        + storeResult.getAllErrorOrValidateInfo());
                return;
            }

            updateStoreOrg(storeObj);

            successSave();
            return;
        }


        // A new store needs at least one editable shelf row, since nothing else creates its
        // shelves.
        if (shelfInfoArray.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("密集架信息为空", "StoreConfigProcessFormPlugin_5", "eafc-store"));
            return;
        }

        //计算新增的序号
        int maxSeq = 0;
        // New rows are numbered after the seq of the last existing entry. With that seq at 3 and
        // two new rows, they get 4 and 5. An empty collection starts from 0, giving 1 and 2.
        if (storeObj.getDynamicObjectCollection("eafc_entryentity") != null &&
                storeObj.getDynamicObjectCollection("eafc_entryentity").size() > 0) {
            DynamicObject shelfInfoObj = storeObj.getDynamicObjectCollection("eafc_entryentity")
                    .get(storeObj.getDynamicObjectCollection("eafc_entryentity").size() - 1);
            maxSeq = shelfInfoObj.getInt("seq");
        }
        // areaObjs holds only the new rows, in the same order as shelfInfoArray. addAreaObj pairs
        // the two lists by index, so they must keep the same length and order.
        DynamicObjectCollection areaObjs = new DynamicObjectCollection();
        for (int m = 0; m < shelfInfoArray.size(); m++) {
            //主表扩展
            DynamicObjectCollection areaObjEntities = storeObj.getDynamicObjectCollection("eafc_entryentity");
            DynamicObject newAreaObj = areaObjEntities.addNew();
            newAreaObj.set("seq", maxSeq + 1 + m);
            areaObjs.add(newAreaObj);
        }

        // Gives the store and its new area rows their keys before anything is saved. addAreaObj
        // reads each row's key as the shelf's area link, and updateStoreOrg uses the store key.
        ORM.create().setPrimaryKey(storeObj);

        List<DynamicObject> storeObjList = new ArrayList<>(8);
        List<DynamicObject> shelfObjList = new ArrayList<>(8);
        List<DynamicObject> nodeObjList = new ArrayList<>(8);

        storeObjList.add(storeObj);

        if (areaObjs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("初始化区域信息失败", "StoreConfigProcessFormPlugin_6", "eafc-store"));
            return;
        }

        //设置区域信息
        addAreaObj(shelfInfoArray, areaObjs, storeNo, shelfObjList, nodeObjList, storeName);
        //填充区域填写的名称关联详细信息中区域名称
        updateAreaInfo(storeObj);

        // By this point addAreaObj has filled each new row and appended the generated shelves and
        // nodes to the two lists. updateAreaInfo has then let page values win for rows whose area
        // number matches. The strategy is set just before the save so it is written with the
        // store.
        if (!storeObjList.isEmpty()) {
            updateCtrlStrategy(storeObj);
            OperationResult storeResult = SaveServiceHelper.saveOperate("eafc_store_config_base",
                    storeObjList.toArray(new DynamicObject[0]), OperateOption.create());
            // A failed store save returns before any org row, shelf or node is written.
            if (!storeResult.isSuccess()) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败:", "StoreConfigProcessFormPlugin_7", "eafc-store")
                        + storeResult.getAllErrorOrValidateInfo());
                return;
            }
        }

        // On this path org rows are written after the store save, using the key assigned above.
        updateStoreOrg(storeObj);

        if (!shelfObjList.isEmpty()) {
            // Shelves are written before nodes. Both use ids generated in addShelfObj and
            // addNodeObj, and are saved directly rather than through a save operation.
            SaveServiceHelper.save(shelfObjList.toArray(new DynamicObject[0]));
        }
        if (!nodeObjList.isEmpty()) {
            SaveServiceHelper.save(nodeObjList.toArray(new DynamicObject[0]));
        }

        successSave();
    }


    /**
     * Copies the organisation page's control strategy onto the store's fpy_arctrlstrategy field.
     * If that page was never shown, or the value is blank, the store keeps its current value.
     */
    private void updateCtrlStrategy(DynamicObject storeObj){
        String selOrgPageId = this.getPageCache().get("fpy_sc_selorg");
        if (StringUtils.isBlank(selOrgPageId)) return;
        IFormView orgView = this.getView().getView(selOrgPageId);
        if (orgView == null) return;

        String ctrlstrategy = (String) orgView.getModel().getValue("fpy_ctrlstrategy");
        if (StringUtils.isNotBlank(ctrlstrategy)){
            storeObj.set("fpy_arctrlstrategy",ctrlstrategy);
        }
    }

    /**
     * Brings the store's rows in fpy_rel_arcorgdata, matched by store key and form id
     * eafc_store_config_base, in line with the organisation page. Strategy "1" deletes all of
     * them. Otherwise, stored organisations absent from the page are deleted and page
     * organisations not yet stored are added: stored {A, B} with page {B, C} deletes A and adds C.
     * Nothing happens if the organisation page was never shown.
     */
    private void updateStoreOrg(DynamicObject storeObj){
        String selOrgPageId = this.getPageCache().get("fpy_sc_selorg");
        if (StringUtils.isBlank(selOrgPageId)) return;
        IFormView orgView = this.getView().getView(selOrgPageId);
        if (orgView == null) return;

        DynamicObjectCollection selOrgCol = orgView.getModel().getEntryEntity("fpy_entryentity");
        String ctrlStrategy = (String) orgView.getModel().getValue("fpy_ctrlstrategy");
        List<DynamicObject> newOrgList = new ArrayList<>();
        // For a new store this key comes from setPrimaryKey in saveData, which runs first.
        Long storeId = (Long) storeObj.getPkValue();
        //删除与库房关联的分配组织数据
        if ("1".equals(ctrlStrategy)){
            //管控策略为1时删除所有库房相关联的数据条目
            DeleteServiceHelper.delete("fpy_rel_arcorgdata",
                    new QFilter("fpy_data_pk","=",storeId)
                            .and("fpy_formid", "=","eafc_store_config_base")
                            .toArray());
        }else{
            //按分配组织同步关联数据
            DynamicObjectCollection relArcOrgColl = QueryServiceHelper.query("fpy_rel_arcorgdata", "id,fpy_arcorg_pk,fpy_data_pk,fpy_formid",
                    new QFilter("fpy_data_pk", "=", storeId)
                            .and("fpy_formid", "=", "eafc_store_config_base")
                            .toArray());
            List<Long> entryArcOrgList = selOrgCol.stream().map(item -> item.getLong("fpy_entry_arcorg.id")).collect(Collectors.toList());
            List<Long> delArcOrgIds = relArcOrgColl.stream().map(item -> item.getLong("fpy_arcorg_pk")).collect(Collectors.toList());
            // What remains are organisations stored for this store that are no longer on the page.
            delArcOrgIds.removeAll(entryArcOrgList);

            for (DynamicObject selOrg : selOrgCol) {
                DynamicObject entryArcOrg = selOrg.getDynamicObject("fpy_entry_arcorg");
                Long selOrgId = (Long) entryArcOrg.getPkValue();
                // Each page organisation is compared against the rows queried above, so an
                // organisation already stored is not inserted again.
                boolean isExist = relArcOrgColl.stream().map(item -> item.getLong("fpy_arcorg_pk"))
                        .anyMatch(itemId -> itemId.equals(selOrgId));
                //库房关联信息表不存在对应的分配组织数据则新增
                if (!isExist){
                    DynamicObject relArcOrg = BusinessDataServiceHelper.newDynamicObject("fpy_rel_arcorgdata");
                    relArcOrg.set("fpy_arcorg_pk",selOrgId);
                    relArcOrg.set("fpy_data_pk",storeId);
                    relArcOrg.set("fpy_formid","eafc_store_config_base");
                    newOrgList.add(relArcOrg);
                }
            }
            // The delete and insert share a new transaction of their own. An exception rolls both
            // back and is not rethrown, so saveData still goes on to successSave.
            try(TXHandle tx = TX.requiresNew()){
                try{
                    if (!delArcOrgIds.isEmpty()){
                        DeleteServiceHelper.delete("fpy_rel_arcorgdata",
                                new QFilter("fpy_data_pk","=",storeId)
                                        .and("fpy_formid", "=","eafc_store_config_base")
                                        .and("fpy_arcorg_pk","in",delArcOrgIds)
                                        .toArray());
                    }
                    if (!newOrgList.isEmpty()){
                        SaveServiceHelper.save(newOrgList.toArray(new DynamicObject[0]));
                    }
                }catch (Exception e){
                    tx.markRollback();
                }
            }
        }
    }

    /**
     * 更新区域信息
     */
    private void updateAreaInfo(DynamicObject dbStoreObj) {
        // Copies name, area, shelf count and description from the store page's area rows into the
        // entity's rows, matching rows by area number rather than by key. The first matching page
        // row wins. Entity rows without a match are left as they are, and nothing happens if
        // either collection is empty.
        String storePageId = this.getPageCache().get("eafc_sc_store");
        DynamicObjectCollection dbAreaInfos = dbStoreObj.getDynamicObjectCollection("eafc_entryentity");

        DynamicObjectCollection areaInfos = this.getView().getView(storePageId).getModel().getEntryEntity("eafc_entryentity");
        if (dbAreaInfos != null && !dbAreaInfos.isEmpty()) {
            if (areaInfos != null && !areaInfos.isEmpty()) {
                for (DynamicObject dbAreaInfo : dbAreaInfos) {
                    if (dbAreaInfo == null) {
                        continue;
                    }
                    for (DynamicObject areaInfo : areaInfos) {
                        if (areaInfo == null) {
                            continue;
                        }
                        if (!areaInfo.getString("eafc_area_no").equals(dbAreaInfo.getString("eafc_area_no"))) {
                            continue;
                        }
                        dbAreaInfo.set("eafc_area_name", areaInfo.getString("eafc_area_name"));
                        dbAreaInfo.set("eafc_area_area", areaInfo.getBigDecimal("eafc_area_area"));
                        dbAreaInfo.set("eafc_area_shelf_num", areaInfo.getInt("eafc_area_shelf_num"));
                        dbAreaInfo.set("eafc_area_desc", areaInfo.getString("eafc_area_desc"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * confirm_result is set first so that the close at the end passes beforeClosed without a
     * prompt. The parent list is refreshed and shown a success notice, and sendFormAction is given
     * the parent view so that its refresh and notice reach the client.
     */
    private void successSave() {
        this.getView().getPageCache().put("confirm_result", "quit");
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            parentView.updateView();
            parentView.showSuccessNotification(ResManager.loadKDString("保存成功", "StoreConfigProcessFormPlugin_3", "eafc-store"));
            this.getView().sendFormAction(parentView);
        }
        this.getView().close();
    }

    /**
     * 判断是否设置区域设置的密集架信息
     */
    private boolean getIsSetShelf() {
        // Returns true only when every non-null area row on the store page has a non-zero key, so
        // a single unsaved row gives false. An empty table gives true. A store page that was never
        // cached gives false.
        String storePageId = this.getPageCache().get("eafc_sc_store");
        if (StringUtils.isEmpty(storePageId)) {
            return false;
        }

        DynamicObjectCollection areaCollection = this.getView().getView(storePageId).getModel()
                .getEntryEntity("eafc_entryentity");
        for (DynamicObject areaObj : areaCollection) {
            if (areaObj == null) {
                continue;
            }
            Object areaPkValue = areaObj.getPkValue();
            if (areaPkValue == null || (Long) areaPkValue == 0) {
                return false;
            }
        }
        return true;

    }

    /**
     * 删除区域没有关联密集架的区域数据
     */
    private void deleteUnusedArea(DynamicObject storeObj) {
        DynamicObjectCollection areaObjs = storeObj.getDynamicObjectCollection("eafc_entryentity");
        List<DynamicObject> needRemoveObj = new ArrayList<>(8);
        List<Long> needRemoveObjPks = new ArrayList<>(8);
        for (DynamicObject areaObj : areaObjs) {
            if (areaObj == null) {
                continue;
            }
            if (!"0".equals(areaObj.getString("eafc_area_status")) ||
                    areaObj.getPkValue() == null || (Long) areaObj.getPkValue() == 0) {
                continue;
            }
            needRemoveObj.add(areaObj);
            needRemoveObjPks.add((Long) areaObj.getPkValue());
        }
        if (!needRemoveObjPks.isEmpty()) {
            areaObjs.removeAll(needRemoveObj);
            SaveServiceHelper.save(new DynamicObject[]{storeObj});
            deleteShelf(needRemoveObjPks);
        }
    }

    /**
     * 删除不需要的区域
     */
    private void deleteArea(List<Long> needRemoveObjPks, DynamicObject storeObj) {
        // Removes from storeObj's rows those whose key is in the list; the removal reaches the
        // database only when storeObj is saved later. If at least one row matched, deleteShelf is
        // then given the whole list, so the shelves and nodes of every listed key are deleted at
        // once, outside that save.
        if (needRemoveObjPks == null || needRemoveObjPks.isEmpty()) {
            return;
        }
        DynamicObjectCollection areaObjs = storeObj.getDynamicObjectCollection("eafc_entryentity");
        if (areaObjs == null || areaObjs.isEmpty()) {
            return;
        }
        List<DynamicObject> needRemoveObj = new ArrayList<>();
        for (DynamicObject areaObj : areaObjs) {
            if (areaObj == null) {
                continue;
            }
            if (!needRemoveObjPks.contains((Long) areaObj.getPkValue())) {
                continue;
            }
            needRemoveObj.add(areaObj);
        }
        if (needRemoveObj.isEmpty()) {
            return;
        }
        areaObjs.removeAll(needRemoveObj);

        deleteShelf(needRemoveObjPks);

    }

    /**
     * 删除密集架信息
     */
    private void deleteShelf(List<Long> needRemoveAreaPks) {
        // Shelf ids are collected before the shelves are deleted, because the nodes are found
        // through them. In the reverse order, the node delete would have no ids to filter on. The
        // set drops duplicate ids.
        QFilter areaIdFilter = new QFilter("eafc_area_fid", "in", needRemoveAreaPks);
        DynamicObjectCollection shelfObjs = QueryServiceHelper.query("eafc_shelf_config", "id", areaIdFilter.toArray());

        Set<Long> shelfPkValues = new HashSet<>(8);
        if (shelfObjs != null && !shelfObjs.isEmpty()) {
            for (DynamicObject shelfObj : shelfObjs) {
                if (shelfObj == null) {
                    continue;
                }
                shelfPkValues.add((Long) shelfObj.getPkValue());
            }
        }

        // Deletes with the same area filter that the query above used.
        DeleteServiceHelper.delete("eafc_shelf_config", areaIdFilter.toArray());

        if (!shelfPkValues.isEmpty()) {
            //删除节点表
            QFilter shelfIdFilter = new QFilter("eafc_shelf_fid", "in", shelfPkValues);
            DeleteServiceHelper.delete("eafc_floor_config_base", shelfIdFilter.toArray());
        }
    }

    /**
     * 更新密集架编码
     */
    private void updateShelfName(DynamicObject storeObj) {
        // Rebuilds each shelf name as store name-area name-number plus the 号柜 suffix, as addShelfObj
        // names new shelves, where number is the billno part after the last "-". Billno "K1-A2-003"
        // in store "S" and area "East" gives "S-East-003" followed by the suffix. Shelves are loaded
        // once per area row.
        if (storeObj == null) {
            return;
        }
        //主表数据 查询出柜子数据
        DynamicObjectCollection areaInfoObjs = storeObj.getDynamicObjectCollection("eafc_entryentity");
        if (areaInfoObjs == null || areaInfoObjs.isEmpty()) {
            return;
        }
        //查询密集柜的编码
        List<DynamicObject> needUpdateShelf = new ArrayList<>(8);

        String storeName = storeObj.getString("name");
        for (DynamicObject areaInfo : areaInfoObjs) {
            if (areaInfo == null) {
                continue;
            }
            String areaName = areaInfo.getString("eafc_area_name");
            // Shelves are loaded one area key at a time, and an area with no shelves is skipped.
            Long areaPkValue = (Long) areaInfo.getPkValue();
            QFilter shelfFilter = new QFilter("eafc_area_fid", "=", areaPkValue);
            DynamicObject[] shelfObjs = BusinessDataServiceHelper.load("eafc_shelf_config", "billno, eafc_shelf_name, " +
                    "modifytime,modifier", shelfFilter.toArray());
            if (shelfObjs == null || shelfObjs.length == 0) {
                continue;
            }
            String storeArea = storeName.concat("-").concat(areaName).concat("-");

            for (DynamicObject shelfObj : shelfObjs) {
                if (shelfObj == null) {
                    continue;
                }
                String shelfNo = shelfObj.getString("billno");
                String currentShelfNo = "";
                if (StringUtils.isNotEmpty(shelfNo)) {
                    // A billno without "-" is used whole, because lastIndexOf gives -1 and the
                    // substring starts at 0.
                    currentShelfNo = shelfNo.substring(shelfNo.lastIndexOf("-") + 1);
                }

                String shelfName = storeArea.concat(currentShelfNo).concat(ResManager.loadKDString("号柜", "StoreConfigProcessFormPlugin_8", "eafc-store"));

                if (StringUtils.isEmpty(shelfName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("密集架编号生成失败", "StoreConfigProcessFormPlugin_9", "eafc-store"));
                    return;
                }
                shelfObj.set("eafc_shelf_name", shelfName);
                // Each renamed shelf also gets a new modification time and user, which is why
                // those fields are part of the load.
                shelfObj.set("modifytime", new Date());
                shelfObj.set("modifier", RequestContext.get().getUserId());
                needUpdateShelf.add(shelfObj);
            }
        }

        if (!needUpdateShelf.isEmpty()) {
            SaveServiceHelper.save(needUpdateShelf.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 添加区域
     */
    private void addAreaObj(List<StoreAreaInfoDto> shelfInfoArray, DynamicObjectCollection areaObjs, String storeNo,
                            List<DynamicObject> shelfObjList, List<DynamicObject> nodeObjList, String storeName) {
        // Fills new area row i from DTO i and generates that area's shelves. Box and node counts
        // are derived per side: layers times nodes per layer times boxes per node. For area name,
        // area, shelf count and description, a store page row with the same area number wins over
        // the DTO values.
        String storePageId = this.getPageCache().get("eafc_sc_store");
        for (int i = 0; i < shelfInfoArray.size(); i++) {
            StoreAreaInfoDto shelfInfo = shelfInfoArray.get(i);
            if (shelfInfo == null) {
                continue;
            }
            DynamicObject storeSonObj = areaObjs.get(i);
            String startNo = shelfInfo.getShelfStartNo();
            String endNo = shelfInfo.getShelfEndNo();
            String areaNo = shelfInfo.getAreaNo();
            String areaName = shelfInfo.getAreaName();
            BigDecimal areaArea = shelfInfo.getAreaArea();
            int areaShelfCount = shelfInfo.getAreaShelfNum();
            String areaShelfDesc = shelfInfo.getAreaDesc();
            int sideLayerNum = shelfInfo.getSingleSideLayerNum();
            int layerNodeNum = shelfInfo.getSingleLayerNodeNum();
            int preBoxNum = shelfInfo.getPreBoxNum();
            // Boxes on one side of one shelf group: 5 layers of 4 nodes holding 10 boxes each
            // gives 200.
            int shelfSideNum = sideLayerNum * layerNodeNum * preBoxNum;

            int totalSideNum = 0;
            boolean isSingleSide = shelfInfo.getIsSingleSide();
            String bothSide = "1";
            if (!isSingleSide) {
                bothSide = "2";
            }
            String startEnd = shelfInfo.getIsStartEndShelf();

            // A single-sided group holds one side, 200 in the example above. A double-sided group
            // holds both sides, 400. When startEnd is "1", addShelfObj gives the first and last
            // group of the area one side only.
            if ("1".equals(bothSide)) {
                //整组作为一面单面
                totalSideNum = shelfSideNum;
                isSingleSide = true;
            } else {
                totalSideNum = shelfSideNum * 2;
                isSingleSide = false;
            }

            // Nodes per group: 5 layers of 4 nodes gives 20 for one side and 40 for a double-sided
            // group. addShelfObj halves this count for start and end groups.
            int allNodeNum = sideLayerNum * layerNodeNum;
            if (!isSingleSide){
                allNodeNum = allNodeNum*2;
            }

            String leftCode = shelfInfo.getLeftCode();
            String rightCode = shelfInfo.getRightCode();

            String boxSize = shelfInfo.getBoxStandard();
            BigDecimal boxPreWidth = shelfInfo.getPartWidth();
            // DTO values are written first and then replaced by the matching store page row, if
            // there is one. Where no page row matches, or no store page is cached, the DTO values
            // stay.
            storeSonObj.set("eafc_area_no", areaNo);
            storeSonObj.set("eafc_area_name", areaName);
            storeSonObj.set("eafc_area_area", areaArea);
            storeSonObj.set("eafc_area_shelf_num", areaShelfCount);
            storeSonObj.set("eafc_area_desc", areaShelfDesc);

            if (!StringUtils.isEmpty(storePageId)) {
                DynamicObjectCollection areaInfos = this.getView().getView(storePageId).getModel().getEntryEntity("eafc_entryentity");
                if (areaInfos != null && !areaInfos.isEmpty()) {
                    for (DynamicObject areaInfo : areaInfos) {
                        if (areaNo.equals(areaInfo.getString("eafc_area_no"))) {
                            storeSonObj.set("eafc_area_name", areaInfo.getString("eafc_area_name"));
                            storeSonObj.set("eafc_area_area", areaInfo.getBigDecimal("eafc_area_area"));
                            storeSonObj.set("eafc_area_shelf_num", areaInfo.getInt("eafc_area_shelf_num"));
                            storeSonObj.set("eafc_area_desc", areaInfo.getString("eafc_area_desc"));
                            break;
                        }
                    }
                }
            }

            storeSonObj.set("eafc_shelf_no_start", startNo);
            storeSonObj.set("eafc_shelf_no_end", endNo);


            // eafc_one_side and eafc_shelf_side keep the side choices. The layer, node and box
            // fields below keep the inputs that the counts were derived from.
            storeSonObj.set("eafc_one_side", isSingleSide);
            storeSonObj.set("eafc_shelf_side", startEnd);
            storeSonObj.set("eafc_left_no", leftCode);
            storeSonObj.set("eafc_right_no", rightCode);
            //设置节点层数
            storeSonObj.set("eafc_floor_num", sideLayerNum);
            //设置节点个数
            storeSonObj.set("eafc_part_num", layerNodeNum);
            //设置节点装盒数
            storeSonObj.set("eafc_part_box_num", preBoxNum);
            storeSonObj.set("eafc_part_width", boxPreWidth);
            storeSonObj.set("eafc_box_standard", boxSize);

            storeSonObj.set("eafc_area_status", "1");
            storeSonObj.set("eafc_is_pre_box_num", shelfInfo.getIsPreBoxNum());
            // This is non-null only because saveData assigned keys with setPrimaryKey before
            // calling this method. Every shelf of the area is linked by this key.
            Long areaPkValue = (Long) storeSonObj.getPkValue();

            addShelfObj(allNodeNum, storeNo, areaPkValue, shelfInfo, totalSideNum, shelfObjList, nodeObjList, storeName);

        }
    }

    /**
     * 添加密集架
     */
    private void addShelfObj(int allNodeNum, String storeNo, Long areaPkValue, StoreAreaInfoDto shelfInfo, int totalSideNum,
                             List<DynamicObject> shelfObjList, List<DynamicObject> nodeObjList, String storeName) {
        // Creates one shelf per number from the start number to the end number inclusive, so "001"
        // to "003" gives three shelves; both numbers must parse as integers.
        // StringUtil.getFixedNumber formats each number, using the start number's length as the
        // width, and the plain integer is used when that comes back empty. The billno joins store
        // number, area number and shelf number with "-", such as "K1-A2-003".
        String areaNo = shelfInfo.getAreaNo();
        String startNo = shelfInfo.getShelfStartNo();
        String endNo = shelfInfo.getShelfEndNo();
        String areaName = shelfInfo.getAreaName();
        String storeArea = storeName.concat("-").concat(areaName).concat("-");

        int start = Integer.parseInt(startNo);
        int end = Integer.parseInt(endNo);
        for (int j = start; j <= end; j++) {
            // The first and last group of a double-sided area with start/end shelves hold one side:
            // half the boxes and half the nodes.
            boolean endShelf = !shelfInfo.getIsSingleSide() && "1".equals(shelfInfo.getIsStartEndShelf()) && (j == start || j == end);
            String currentShelfNo = StringUtil.getFixedNumber(j, startNo.length());
            if (StringUtils.isEmpty(currentShelfNo)) {
                currentShelfNo = String.valueOf(j);
            }
            String shelfName = storeArea.concat(currentShelfNo).concat(ResManager.loadKDString("号柜", "StoreConfigProcessFormPlugin_8", "eafc-store"));

            if (StringUtils.isEmpty(shelfName)) {
                this.getView().showTipNotification(ResManager.loadKDString("密集架编号生成失败", "StoreConfigProcessFormPlugin_9", "eafc-store"));
                return;
            }
            String shelfNo = storeNo.concat("-").concat(areaNo).concat("-").concat(currentShelfNo);

            DynamicObject shelfObj = BusinessDataServiceHelper.newDynamicObject("eafc_shelf_config");
            // The key is generated here, not at save time, so the nodes built below can point to
            // this shelf before either is written.
            Long shelfPkValue = DBServiceHelper.genGlobalLongId();
            setCommonField(shelfObj);
            shelfObj.set("billno", shelfNo);
            shelfObj.set("eafc_shelf_name", shelfName);

            // With 400 boxes for a double-sided group, each end group gets 200 total and 200 idle,
            // while the other groups get 400. No boxes are used at first.
            shelfObj.set("eafc_box_total", endShelf ? totalSideNum / 2 : totalSideNum);
            shelfObj.set("eafc_box_used", 0);
            shelfObj.set("eafc_box_idle", endShelf ? totalSideNum / 2 : totalSideNum);
            shelfObj.set("eafc_shelf_status", "1");
            shelfObj.set("eafc_area_fid", areaPkValue);
            shelfObj.set("id", shelfPkValue);

            shelfObjList.add(shelfObj);
            //生成密集架节点
            addNodeObj(endShelf ? allNodeNum / 2 : allNodeNum, shelfPkValue, shelfNo, shelfName, shelfInfo, nodeObjList);
        }
    }

    /**
     * 添加密集架节点
     *
     * @param shelfPkValue 密集架pk值
     * @param shelfNo      密集架编码
     */
    private void addNodeObj(int allNodeNum, Long shelfPkValue, String shelfNo, String shelfName, StoreAreaInfoDto shelfInfo,
                            List<DynamicObject> nodeObjList) {

        // Single-sided naming is inferred from the count alone: a node count equal to layers times
        // nodes per layer means one side. So a start or end group of a double-sided area, which
        // addShelfObj passed half the nodes, is named like a single-sided group.
        boolean isSingleSide = allNodeNum == shelfInfo.getSingleSideLayerNum() * shelfInfo.getSingleLayerNodeNum();
        String leftCode = shelfInfo.getLeftCode();
        String rightCode = shelfInfo.getRightCode();
        int preBoxNum = shelfInfo.getPreBoxNum();
        int layerNodeNum = shelfInfo.getSingleLayerNodeNum();
        for (int m = 0; m < allNodeNum; m++) {

            // Nodes fill layer by layer. With 4 nodes per layer, m = 6 is layer 2, node 3,
            // numbered shelfNo-2-3.
            int currentLayer = (m / layerNodeNum) + 1;
            int currentNode = (m % layerNodeNum) + 1;

            //第几层第几节点
            String nodeName = ResManager.loadKDString("第", "StoreConfigProcessFormPlugin_10", "eafc-store").concat(String.valueOf(currentLayer))
                    .concat(ResManager.loadKDString("层_第", "StoreConfigProcessFormPlugin_11", "eafc-store")).concat(String.valueOf(currentNode))
                    .concat(ResManager.loadKDString("节", "StoreConfigProcessFormPlugin_12", "eafc-store"));
            String nodeNo = shelfNo.concat("-").concat(String.valueOf(currentLayer)).concat("-").concat(String.valueOf(currentNode));

            // On double-sided shelves the second half of the nodes belongs to the right side, and
            // layer and node numbering restart there. With 40 nodes and 4 per layer, m = 25 is
            // offset 5, which gives right side layer 2, node 2. The split follows the side rule
            // addShelfObj sized the shelf with (allNodeNum), start/end shelves included.
            if (!isSingleSide && m >= (allNodeNum / 2)) {
                currentLayer = ((m - allNodeNum / 2) / layerNodeNum) + 1;
                currentNode = ((m - allNodeNum / 2) % layerNodeNum) + 1;
                nodeName = rightCode.concat(ResManager.loadKDString("面第", "StoreConfigProcessFormPlugin_13", "eafc-store"))
                        .concat(String.valueOf(currentLayer))
                        .concat(ResManager.loadKDString("层_第", "StoreConfigProcessFormPlugin_11", "eafc-store"))
                        .concat(String.valueOf(currentNode))
                        .concat(ResManager.loadKDString("节", "StoreConfigProcessFormPlugin_12", "eafc-store"));
                // The right-side code sits just before the layer number. Right code "B" on shelf
                // "K1-A2-003", at layer 2 and node 2, gives "K1-A2-003-B2-2".
                nodeNo = shelfNo.concat("-" + rightCode).concat(String.valueOf(currentLayer)).concat("-")
                        .concat(String.valueOf(currentNode));
            } else if (!isSingleSide && m < (allNodeNum / 2)) {
                // Left-side nodes keep the layer and node computed above and take the left code in
                // both name and number. For left code "L" the first node is "K1-A2-003-L1-1".
                nodeName = leftCode.concat(ResManager.loadKDString("面", "StoreConfigProcessFormPlugin_14", "eafc-store")).concat(nodeName);
                nodeNo = shelfNo.concat("-" + leftCode).concat(String.valueOf(currentLayer)).concat("-")
                        .concat(String.valueOf(currentNode));
            }

            DynamicObject nodeObj = BusinessDataServiceHelper.newDynamicObject("eafc_floor_config_base");
            Long nodePkValue = DBServiceHelper.genGlobalLongId();
            setCommonField(nodeObj);
            nodeObj.set("id", nodePkValue);
            nodeObj.set("number", nodeNo);
            nodeObj.set("name", shelfName.concat("-").concat(nodeName));

            // Each node holds the preset box count, all idle at creation. Summed over its nodes,
            // these equal the box totals set on the shelf.
            nodeObj.set("eafc_box_total", preBoxNum);
            nodeObj.set("eafc_box_used", 0);
            nodeObj.set("eafc_box_idle", preBoxNum);
            nodeObj.set("enable", "1");

            nodeObj.set("eafc_shelf_fid", shelfPkValue);
            nodeObjList.add(nodeObj);
        }
    }

    /**
     * Sets creator and modifier to the current request's user and both timestamps to now. New
     * shelves and nodes get these fields through this method.
     */
    private void setCommonField(DynamicObject dynamicObject) {
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
    }

    /**
     * 更新库房信息
     */
    private void updateStoreObj(String storePageId, DynamicObject storeObj) {
        //设置主表数据
        storeObj.set("name", this.getView().getView(storePageId).getModel().getValue("name"));
        // The header fields are copied from the store page model as they stand. The org is set to
        // the current request's organisation on every call, for new and edited stores alike.
        storeObj.set("eafc_store_area", this.getView().getView(storePageId).getModel().getValue("eafc_store_area"));
        storeObj.set("eafc_area", this.getView().getView(storePageId).getModel().getValue("eafc_area"));
        storeObj.set("eafc_address", this.getView().getView(storePageId).getModel().getValue("eafc_address"));
        storeObj.set("eafc_manager", this.getView().getView(storePageId).getModel().getValue("eafc_manager"));
        storeObj.set("eafc_telephone", this.getView().getView(storePageId).getModel().getValue("eafc_telephone"));
        storeObj.set("eafc_desc", this.getView().getView(storePageId).getModel().getValue("eafc_desc"));
        storeObj.set("org", RequestContext.get().getOrgId());
        storeObj.set("ctrlstrategy", this.getView().getView(storePageId).getModel().getValue("ctrlstrategy"));
        storeObj.set("modifytime", new Date());
        storeObj.set("modifier", RequestContext.get().getUserId());
        storeObj.set("eafc_arcorg", this.getView().getView(storePageId).getModel().getValue("eafc_arcorg"));
        // Each stored row takes its name and area from the page row with the same id. A stored row
        // deleted on the page is left as it is here; saveData removes it through deleteArea.
        DynamicObjectCollection coll = storeObj.getDynamicObjectCollection("eafc_entryentity");
        // The page's full data entity supplies the edited area rows. They are keyed by entry id so
        // each stored row finds its counterpart in one lookup.
        DynamicObject newObj = this.getView().getView(storePageId).getModel().getDataEntity(true);
        DynamicObjectCollection newCollection = newObj.getDynamicObjectCollection("eafc_entryentity");
        Map<Long, DynamicObject> newCollMap = new HashMap<>(newCollection.size());
        for (DynamicObject newEntry : newCollection) {
            newCollMap.put(newEntry.getLong("id"), newEntry);
        }
        for (DynamicObject entry : coll) {
            Long entryId = entry.getLong("id");
            DynamicObject newEntry = newCollMap.get(entryId);
            if (newEntry == null) {
                continue;
            }
            entry.set("eafc_area_name", newEntry.get("eafc_area_name"));
            entry.set("eafc_area_area", newEntry.get("eafc_area_area"));
        }

    }

    /**
     * 设置新的库房信息
     */
    private void setNewStoreObj(String storePageId, DynamicObject storeObj) {
        //获取库房编码
        String storeNo = (String) this.getView().getView(storePageId).getModel().getValue("number");
        // The number and the area-mode flag are read before updateStoreObj fills the shared header
        // fields. On a new entity the area rows are empty, so that method's row merge does nothing
        // here. The fields set below apply only to new stores.
        Boolean areaConfig = (Boolean) this.getView().getView(storePageId).getModel().getValue("eafc_area_config");
        updateStoreObj(storePageId, storeObj);
        storeObj.set("number", storeNo);
        storeObj.set("eafc_shelf_num", this.getView().getView(storePageId).getModel().getValue("eafc_shelf_num"));
        storeObj.set("eafc_shelf_serial_bit", this.getView().getView(storePageId).getModel().getValue("eafc_shelf_serial_bit"));
        storeObj.set("eafc_arcorg", this.getView().getView(storePageId).getModel().getValue("eafc_arcorg"));

        storeObj.set("eafc_area_config", areaConfig);
        storeObj.set("createtime", new Date());
        storeObj.set("creator", RequestContext.get().getUserId());
        // Status "C" and enable "1" are written only on creation. Edits leave the stored values in
        // place.
        storeObj.set("status", "C");
        storeObj.set("createorg", RequestContext.get().getOrgId());
        storeObj.set("ctrlstrategy", this.getView().getView(storePageId).getModel().getValue("ctrlstrategy"));
        storeObj.set("enable", "1");
    }

    private void updateData() {

    }


    /**
     * 填充区域信息数据
     */
    private void fillAreaInfo() {
        // Caches the shelf rows' JSON for getStoreInfo. For a store without areas only the first
        // row counts: its JSON is kept alone under the store key and as a one-element array under
        // the area key. With areas, the JSON of every row goes into an array under the area key
        // only. With no rows, a tip is shown and the cache is left unchanged.
        String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
        DynamicObjectCollection shelfInfosObj = this.getView().getView(shelfPageId).getModel().getEntryEntity("eafc_store_entity");
        if (shelfInfosObj == null || shelfInfosObj.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到密集架设置信息", "StoreConfigProcessFormPlugin_15", "eafc-store"));
            return;
        }
        String storePageId = this.getPageCache().get("eafc_sc_store");
        boolean isArea = (boolean) this.getView().getView(storePageId).getModel().getValue("eafc_area_config");

        JSONArray shelfInfoArray = new JSONArray();
        if (!isArea) {
            DynamicObject shelfInfoObj = shelfInfosObj.get(0);
            String shelfInfo = shelfInfoObj.getString("eafc_shelf_info");
            shelfInfoArray.add(shelfInfo);
            this.getPageCache().put(STORE_SHELF_INFO_CACHE_KEY, shelfInfo);
            this.getPageCache().put(AREA_SHELF_INFO_CACHE_KEY, shelfInfoArray.toJSONString());
            return;
        }

        for (int i = 0; i < shelfInfosObj.size(); i++) {
            DynamicObject shelfInfoObj = shelfInfosObj.get(i);
            String shelfInfo = shelfInfoObj.getString("eafc_shelf_info");
            shelfInfoArray.add(shelfInfo);

        }
        this.getPageCache().put(AREA_SHELF_INFO_CACHE_KEY, shelfInfoArray.toJSONString());
    }


    /**
     * 获取到库房设置信息
     */
    private JSONArray getStoreInfo() {
        // Builds the JSON array handed to the shelf page. A new store without areas yields one
        // object that uses the store number and shelf count as its area, along with the cached
        // store-level shelf JSON. Otherwise there is one object per area row on the store page,
        // each carrying the cached shelf JSON for the same area number, or null. An empty array
        // returned after a tip means the step must not advance.
        String storePageId = this.getPageCache().get("eafc_sc_store");
        JSONArray storeInfoArray = new JSONArray();
        boolean isArea = (boolean) this.getView().getView(storePageId).getModel().getValue("eafc_area_config");
        String serialBit = (String) this.getView().getView(storePageId).getModel().getValue("eafc_shelf_serial_bit");
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // Editing always takes the area branch, even for a store without areas, so its stored rows
        // are read there.
        if (!isArea && !OperationStatus.EDIT.equals(operationStatus)) {
            String storeNumber = (String) this.getView().getView(storePageId).getModel().getValue("number");
            OrmLocaleValue nameObj = (OrmLocaleValue) this.getView().getView(storePageId).getModel().getValue("name");
            String storeName = nameObj.getLocaleValue();
            int shelfCount = (int) this.getView().getView(storePageId).getModel().getValue("eafc_shelf_num");
            String desc = (String) this.getView().getView(storePageId).getModel().getValue("eafc_desc");

            JSONObject storeInfo = new JSONObject();
            storeInfo.put("eafc_area_no", storeNumber);
            storeInfo.put("eafc_area_name", storeName);
            storeInfo.put("eafc_shelf_count", shelfCount);
            storeInfo.put("eafc_desc", desc);
            storeInfo.put("serialBit", serialBit);
            storeInfo.put("eafc_shelf_info", getPageCache().get(STORE_SHELF_INFO_CACHE_KEY));

            storeInfoArray.add(storeInfo);
        } else {
            //区域
            //对区域信息进行填充
            DynamicObjectCollection areaInfos = null;
            String shelfInfoStr = this.getPageCache().get(AREA_SHELF_INFO_CACHE_KEY);
            //编辑状态且没有缓存时从数据库读取密集架信息
            if (OperationStatus.EDIT.equals(operationStatus) && StringUtils.isEmpty(shelfInfoStr)) {
                // With no cached shelf JSON, editing rebuilds it from the stored area rows, one
                // DTO string per row, so the shelf page still receives the stored settings.
                Long storeId = (Long) this.getView().getFormShowParameter().getCustomParam("storeId");
                if (storeId == null || storeId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("找不到库房id", "StoreConfigProcessFormPlugin_16", "eafc-store"));
                    return new JSONArray();
                }
                DynamicObject storeObj = BusinessDataServiceHelper.loadSingle(storeId, "eafc_store_config_base");
                if (storeObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("找不到库房信息", "StoreConfigProcessFormPlugin_17", "eafc-store"));
                    return new JSONArray();
                }
                //到数据库查询
                DynamicObjectCollection areaDbData = storeObj.getDynamicObjectCollection("eafc_entryentity");
                JSONArray dbShelfInfoArray = new JSONArray();
                for (DynamicObject dbAreaObj : areaDbData) {
                    if (dbAreaObj == null) {
                        continue;
                    }
                    StoreAreaInfoDto dbAreaInfo = new StoreAreaInfoDto(dbAreaObj);
                    dbShelfInfoArray.add(dbAreaInfo.toString());
                }
                shelfInfoStr = dbShelfInfoArray.toJSONString();
            }

            areaInfos = this.getView().getView(storePageId).getModel().getEntryEntity("eafc_entryentity");
            if (areaInfos == null || areaInfos.size() == 0) {
                // Any store taking this branch needs at least one area row on the store page;
                // otherwise a tip is shown and the empty array stops the step.
                this.getView().showTipNotification(ResManager.loadKDString("设置为区域时，区域编码不能为空", "StoreConfigProcessFormPlugin_18", "eafc-store"));
                return new JSONArray();
            }

            JSONArray shelfInfoArray = null;
            //获取到缓存的密集架信息
            if (StringUtils.isNotEmpty(shelfInfoStr)) {
                shelfInfoArray = JSON.parseArray(shelfInfoStr);
            }
            for (int i = 0; i < areaInfos.size(); i++) {
                DynamicObject areaInfoObj = areaInfos.get(i);
                if (areaInfoObj == null) {
                    continue;
                }

                String shelfInfo = null;
                String areaNo = areaInfoObj.getString("eafc_area_no");
                if (shelfInfoArray != null && shelfInfoArray.size() > 0) {
                    for (int j = 0; j < shelfInfoArray.size(); j++) {
                        String shelfInfoDetailStr = shelfInfoArray.getString(j);
                        StoreAreaInfoDto storeAreaInfoDto = new StoreAreaInfoDto(shelfInfoDetailStr);

                        // The inner loop does not stop at a match, so if two entries share an area
                        // number, the later one is used.
                        if (areaNo.equals(storeAreaInfoDto.getAreaNo())) {
                            shelfInfo = shelfInfoDetailStr;
                        }
                    }

                }
                JSONObject storeInfo = new JSONObject();

                String areaName = areaInfoObj.getString("eafc_area_name");
                int shelfNum = areaInfoObj.getInt("eafc_area_shelf_num");
                String desc = areaInfoObj.getString("eafc_area_desc");

                storeInfo.put("eafc_area_no", areaNo);
                storeInfo.put("eafc_area_name", areaName);
                storeInfo.put("eafc_shelf_count", shelfNum);
                storeInfo.put("eafc_desc", desc);
                storeInfo.put("serialBit", serialBit);
                storeInfo.put("eafc_area_area", areaInfoObj.getBigDecimal("eafc_area_area"));
                storeInfo.put("eafc_shelf_info", shelfInfo);

                storeInfoArray.add(storeInfo);
            }
        }
        return storeInfoArray;
    }

    /**
     * 验证密集架是否填写完整
     */
    private boolean validateShelfSetting() {
        // Checks that no shelf row's end number has more digits than serialBit, which is read from
        // the shelf page's own page cache. The current row is read from the page's eafc_end_no
        // field; other rows are read from the shelfEndNo property of their JSON through Jackson.
        // With serialBit "3", end number "1000" has four digits and fails. An error while reading
        // a row, such as a missing serialBit or unreadable JSON, is printed and that row passes.
        String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
        String serialBit = this.getView().getView(shelfPageId).getPageCache().get("serialBit");

        int rowCount = this.getView().getView(shelfPageId).getModel().getEntryRowCount("eafc_store_entity");
        int nowIndex = this.getView().getView(shelfPageId).getModel().getEntryCurrentRowIndex("eafc_store_entity");
        for (int i = 0; i < rowCount; i++) {
            if (i == nowIndex) {
                String shelfInfoStr = (String) this.getView().getView(shelfPageId).getModel().getValue("eafc_shelf_info", i);
                try {
                    Object endNo = this.getView().getView(shelfPageId).getModel().getValue("eafc_end_no");
                    if (endNo.toString().length() > Integer.parseInt(serialBit)) {
                        this.getView().showTipNotification(ResManager.loadKDString("结束号超过位制的最大值，请确认起始号和密集架组数是否正确","StoreConfigProcessFormPlugin_35","eafc-store"));
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String shelfInfoStr = (String) this.getView().getView(shelfPageId).getModel().getValue("eafc_shelf_info", i);
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode jsonNode = objectMapper.readTree(shelfInfoStr);
                    String endNo = jsonNode.get("shelfEndNo").asText();
                    if (endNo.length() > Integer.parseInt(serialBit)) {
                        this.getView().showTipNotification(ResManager.loadKDString("结束号超过位制的最大值，请确认起始号和密集架组数是否正确","StoreConfigProcessFormPlugin_35","eafc-store"));
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;

    }

    /**
     * Checks each shelf row and collects the DTOs of rows that may still be edited, for use by
     * saveData. An allowEdit of null counts as editable; rows with allowEdit false are skipped
     * without checks. A row must have start and end numbers and non-zero layer and node counts.
     * The first failing row shows a tip naming its area number and returns false, and rows
     * collected before it stay in the list.
     */
    private boolean validateShelfSetting(List<StoreAreaInfoDto> storeAreaInfoDtos) {
        String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
        if (StringUtils.isEmpty(shelfPageId)) {
            this.getView().showTipNotification(ResManager.loadKDString("未设置密集架信息无法保存", "StoreConfigProcessFormPlugin_4", "eafc-store"));
            return false;
        }
        DynamicObjectCollection shelfInfos = this.getView().getView(shelfPageId).getModel().getEntryEntity("eafc_store_entity");
        if (shelfInfos == null || shelfInfos.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到密集架设置信息", "StoreConfigProcessFormPlugin_15", "eafc-store"));
            return false;
        }

        int index = 0;
        for (DynamicObject shelfInfo : shelfInfos) {
            if (shelfInfo == null) {
                continue;
            }
            // index follows the row position for reading the area number from the model. It
            // advances only for non-null rows.
            String areaNo = (String) this.getView().getView(shelfPageId).getModel().getValue("eafc_area_no", index);
            shelfInfo.getString("eafc_area_name");
            index++;
            String shelfInfoStr = shelfInfo.getString("eafc_shelf_info");
            if (StringUtils.isEmpty(shelfInfoStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到柜子设置信息", "StoreConfigProcessFormPlugin_19", "eafc-store"));
                return false;
            }
            StoreAreaInfoDto storeAreaInfoDto = new StoreAreaInfoDto(shelfInfoStr);

            Boolean allowEdit = storeAreaInfoDto.getAllowEdit();
            if (allowEdit != null && !allowEdit) {
                continue;
            }
            storeAreaInfoDtos.add(storeAreaInfoDto);
            String startNo = storeAreaInfoDto.getShelfStartNo();
            String endNo = storeAreaInfoDto.getShelfEndNo();

            Integer singleSideNum = storeAreaInfoDto.getSingleSideLayerNum();
            Integer singleLayerNum = storeAreaInfoDto.getSingleLayerNodeNum();
            boolean isAccess = StringUtils.isNotEmpty(startNo) && StringUtils.isNotEmpty(endNo) &&
                    singleSideNum != 0 && singleLayerNum != 0;
            if (!isAccess) {
                this.getView().showTipNotification(ResManager.loadKDString("库房【","StoreConfigProcessFormPlugin_20","eafc-store") + areaNo +
                        ResManager.loadKDString("】的密集架必填字段为空","StoreConfigProcessFormPlugin_21","eafc-store"));
                return false;
            }
            //验证区域保存的信息
            Boolean isPreBox = storeAreaInfoDto.getIsPreBoxNum();
            int boxNum = storeAreaInfoDto.getPreBoxNum();
            BigDecimal boxWidth = storeAreaInfoDto.getPartWidth();
            // With a preset box count, that count must be non-zero. Otherwise the part width must
            // be set and non-zero at any scale.
            if (isPreBox) {
                //按预设装盒数时需要填写装盒数
                if (boxNum == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("区域【","StoreConfigProcessFormPlugin_22","eafc-store") + areaNo +
                            ResManager.loadKDString("】的装盒数为空","StoreConfigProcessFormPlugin_23","eafc-store"));
                    return false;
                }
            } else {
                if (boxWidth == null || boxWidth.signum() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("区域【","StoreConfigProcessFormPlugin_22","eafc-store") + areaNo +
                            ResManager.loadKDString("】的预设宽度为空","StoreConfigProcessFormPlugin_24","eafc-store"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 验证库房信息是否填写完毕
     */
    private boolean validateStoreSetting() {
        // Checks the store page before leaving it, and again in saveData. The store needs a number
        // of at most four characters, a name, a serial width, and a non-zero shelf count no
        // greater than 2000 whose digits fit that width. In area mode every area needs a unique
        // number of at most four characters, a name and a non-zero shelf count. The areas may not
        // exceed the store in total area or total shelf count. Each failure shows one tip and
        // returns false.
        String storePageId = this.getPageCache().get("eafc_sc_store");
        String billNo = (String) this.getView().getView(storePageId).getModel().getValue("number");
        OrmLocaleValue nameObj = (OrmLocaleValue) this.getView().getView(storePageId).getModel().getValue("name");
        String storeName = nameObj.getLocaleValue();
        Integer shelfNum = (Integer) this.getView().getView(storePageId).getModel().getValue("eafc_shelf_num");
        if (shelfNum > 2000){
            this.getView().showTipNotification(ResManager.loadKDString("密集架数量不宜超过2000个","StoreConfigProcessFormPlugin_25","eafc-store"));
            return false;
        }
        String serialBit = (String) this.getView().getView(storePageId).getModel().getValue("eafc_shelf_serial_bit");
        if (StringUtils.isEmpty(billNo) || StringUtils.isEmpty(storeName) || shelfNum == null || shelfNum == 0 || StringUtils.isEmpty(serialBit)) {
            this.getView().showTipNotification(ResManager.loadKDString("库房必填字段为空，请先填入必填字段","StoreConfigProcessFormPlugin_26","eafc-store"));
            return false;
        }
        if (billNo.length() > 4){
            this.getView().showTipNotification(ResManager.loadKDString("库房编码长度不能超过四位数","StoreConfigProcessFormPlugin_27","eafc-store"));
            return false;
        }
        if (checkStoreShelfNum(serialBit, shelfNum)) {
            return false;
        }
        //判断库房保存信息是否合理
        boolean isArea = (boolean) this.getView().getView(storePageId).getModel().getValue("eafc_area_config");
        if (isArea) {
            //区域 需要循环区域信息
            DynamicObjectCollection areaCollection = this.getView()
                    .getView(storePageId).getModel().getEntryEntity("eafc_entryentity");
            BigDecimal allAreaArea = BigDecimal.ZERO;
            BigDecimal storeArea = (BigDecimal) this.getView().getView(storePageId).getModel().getValue("eafc_store_area");
            Integer allShelfNum = 0;
            if (areaCollection == null || areaCollection.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("设置为区域时，区域信息必填","StoreConfigProcessFormPlugin_28","eafc-store"));
                return false;
            }

            List<String> areaNoArray = new ArrayList<>(8);
            for (DynamicObject areaInfo : areaCollection) {
                if (areaInfo == null) {
                    continue;
                }
                int areaShelfNum = areaInfo.getInt("eafc_area_shelf_num");
                allAreaArea = allAreaArea.add(areaInfo.getBigDecimal("eafc_area_area"));

                allShelfNum = allShelfNum + areaShelfNum;

                String areaNo = areaInfo.getString("eafc_area_no");
                if (StringUtils.isEmpty(areaNo) || StringUtils.isEmpty(areaInfo.getString("eafc_area_name")) ||
                        areaShelfNum == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("区域信息必填字段为空，请填入必填字段","StoreConfigProcessFormPlugin_29","eafc-store"));
                    return false;
                }
                if (areaNo.length() > 4) {
                    this.getView().showTipNotification(ResManager.loadKDString("区域编码长度不能超过四位","StoreConfigProcessFormPlugin_30","eafc-store"));
                    return false;
                }
                //判断区域是否有重复的
                if (areaNoArray.contains(areaNo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("区域编码不允许重复","StoreConfigProcessFormPlugin_31","eafc-store"));
                    return false;
                }
                areaNoArray.add(areaNo);
            }
            // Area totals may equal the store's figures but not exceed them. A store of 100 with
            // areas of 60 and 50 (110 in all) fails, and so does a shelf count of 20 against areas
            // of 8 and 15 (23).
            if (storeArea.compareTo(allAreaArea) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("区域面积的和不能大于库房面积","StoreConfigProcessFormPlugin_32","eafc-store"));
                return false;
            }

            if (shelfNum.intValue() < allShelfNum) {
                this.getView().showTipNotification(ResManager.loadKDString("区域的密集架组数之和不能大于库房的密集架组数","StoreConfigProcessFormPlugin_33","eafc-store"));
                return false;
            }
        }
        return true;

    }

    /**
     * Returns true when the check fails, the reverse of the validate methods: that is, when the
     * count has more digits than the width allows. With width 2, a count of 150 has three digits,
     * so the message names 99 as the limit.
     */
    private boolean checkStoreShelfNum(String bitNum, Integer storeShelfNum) {
        int bit = Integer.parseInt(bitNum);
        if (String.valueOf(storeShelfNum).length() > bit) {

            String msg = ResManager.loadKDString("密级架组数不可以大于%s","StoreConfigProcessFormPlugin_34","eafc-store");
            if (bit == 1){
                msg = String.format(msg,"9");
            }else if (bit == 2){
                msg = String.format(msg,"99");
            }else if (bit == 3){
                msg = String.format(msg,"999");
            }else if (bit == 4){
                msg = String.format(msg,"9999");
            }
            this.getView().showTipNotification(msg);
            return true;
        }
        return false;
    }


    /**
     * 设置当前激活的向导步骤
     */
    private void setStepStatus(int step) {
        // Moves the wizard highlight and caches the step, skipping both when the cached step
        // already matches. afterDoOperation reads the same currentStep value when going back from
        // the shelf step.
        String currentStepStr = this.getPageCache().get("currentStep");
        if (String.valueOf(step).equals(currentStepStr)) {
            return;
        }
        Wizard wizard = this.getControl("eafc_wizardap");
        Map<String, Object> currentStepMap = new HashMap<>(1);
        currentStepMap.put("currentStep", step);
        wizard.setWizardCurrentStep(currentStepMap);
        this.getPageCache().put("currentStep", String.valueOf(step));
    }

    /**
     * 在容器中显示对应步骤的子页面
     */
    private void showStoreSetting(String targetSettingFormId, OperationStatus operationStatus, String param, Long storeId) {
        // Opens a sub-form inside the container whose key equals the form id, which is why
        // tab.activeTab can select it by form id. The shelf and organisation pages open as plain
        // forms and the store page as a bill; a positive storeId replaces either with a bill
        // parameter carrying that key, so editing opens the stored store. The page id is cached
        // under the form id before the form is shown, so other methods reach the sub-view through
        // getView. A non-empty param string is passed as the data custom parameter.
        FormShowParameter formShowParameter;
        if ("eafc_sc_shelf".equals(targetSettingFormId) || "fpy_sc_selorg".equals(targetSettingFormId)){
            formShowParameter = new FormShowParameter();
        }else {
            formShowParameter = new BillShowParameter();
        }

        if (storeId != null && storeId > 0) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(storeId);
            formShowParameter = billShowParameter;
        }


        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetSettingFormId);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("600");
        styleCss.setWidth("980");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        formShowParameter.setFormId(targetSettingFormId);

        // Sub-forms take this wizard's status, so in edit they open in edit as well.
        formShowParameter.setStatus(operationStatus);

        if (StringUtils.isNotEmpty(param)) {
            formShowParameter.setCustomParam("data", param);
        }

        String currentFormPageId = formShowParameter.getPageId();
        this.getPageCache().put(targetSettingFormId, currentFormPageId);
        this.getView().showForm(formShowParameter);
    }


    private void showShelfSetting() {

    }
}
