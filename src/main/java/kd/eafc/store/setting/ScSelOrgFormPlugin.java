/*
 * Lets the user pick a control strategy for a store configuration record and, when the strategy is
 * "2", keep a list of eafc_arc_org records in the entry fpy_entryentity. On new data it reads the
 * record id from the JSON custom parameter "data". It then fills the entry from the related org
 * ids and copies the stored strategy into fpy_ctrlstrategy. The add button opens a modal picker
 * whose close callback appends the picked records through newEntrysByOrgId, and the delete button
 * removes the selected rows. Strategy "1" disables both buttons, and switching to it empties the
 * entry.
 */
package kd.eafc.store.setting;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.PageUtils;

/**
 * 功能描述：控制策略插件
 */
public class ScSelOrgFormPlugin extends AbstractFormPlugin {

    /** 核准单位选择框回调 */
    private static String CALLBACK_EAFC_ORG_SELECT = "CALLBACK_EAFC_ORG_SELECT";

    /**
     * Fills the entry before setting the strategy, and sets the button state last from whatever
     * fpy_ctrlstrategy then holds. A form opened without "data" therefore still gets its buttons
     * set from the field's current value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取组织上一页面传递过来的已选中的组织信息
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String dataStr = (String) showParameter.getCustomParam("data");
        if (StringUtils.isNotBlank(dataStr)) {
            JSONObject data = JSONObject.parseObject(dataStr);
            Long storeId = data.getLong("id");
            // A missing or zero id returns before the button-state block below, so the buttons are
            // left unchanged.
            if (storeId == null || storeId == 0) {
                return;
            }
            // These are ids of eafc_arc_org records linked to this eafc_store_config_base record.
            // They are loaded with isInit true, so no grid refresh is pushed while the form is
            // being created.
            List<Long> relArcOrgIds =
                PageUtils.getDataRelArcOrg("eafc_store_config_base", Collections.singletonList(storeId));
            // 根据id加载全部组织
            newEntrysByOrgId(relArcOrgIds, true);
            // 加载管控策略
            DynamicObjectCollection query = QueryServiceHelper.query("eafc_store_config_base",
                "fpy_arctrlstrategy", new QFilter("id", "=", storeId).toArray());
            // Only the first row is read, since the filter is on the primary id. A blank stored
            // strategy keeps the field's current value.
            if (!query.isEmpty()) {
                String arctrlstrategy = query.get(0).getString("fpy_arctrlstrategy");
                if (StringUtils.isNotBlank(arctrlstrategy)) {
                    this.getModel().setValue("fpy_ctrlstrategy", arctrlstrategy);
                }
            }
        }
        Object ctrlstrategy = this.getModel().getValue("fpy_ctrlstrategy");
        // Values other than "1" and "2" leave the add and delete buttons as they are.
        if ("1".equals(ctrlstrategy)) {
            this.getView().setEnable(Boolean.FALSE, "fpy_add_org", "fpy_del_org");
        } else if ("2".equals(ctrlstrategy)) {
            this.getView().setEnable(Boolean.TRUE, "fpy_add_org", "fpy_del_org");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("fpy_advcontoolbarap");
        // Routes toolbar item clicks, including fpy_add_org and fpy_del_org, to itemClick.
        toolbar.addItemClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("fpy_ctrlstrategy".equals(propName)) {
            // Only the first change is read, and its new value is cast to String to match the
            // "1"/"2" codes compared below.
            String newValue = (String) changeSet[0].getNewValue();
            if ("1".equals(newValue)) {
                this.getView().setEnable(Boolean.FALSE, "fpy_add_org", "fpy_del_org");
                // Strategy "1" means global sharing, where orgs need not be assigned (as the add
                // button's tip states), so any rows already added are dropped.
                this.getModel().deleteEntryData("fpy_entryentity");
            } else if ("2".equals(newValue)) {
                this.getView().setEnable(Boolean.TRUE, "fpy_add_org", "fpy_del_org");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String ctrlstrategy = (String) this.getModel().getValue("fpy_ctrlstrategy");
        if ("fpy_add_org".equals(itemKey)) {
            // Repeats the disabled-button rule in code, so the picker does not open from here
            // while the strategy is "1".
            if ("1".equals(ctrlstrategy)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("管控策略为全局共享无需分配组织", "ScSelOrgFormPlugin_0", "eafc-store"));
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fpy_entryentity");
            // Ids already in the entry feed the "not in" filter below, so the picker lists only
            // records not yet added.
            List<Long> arcOrgIds =
                entryEntity.stream().map(i -> i.getLong("fpy_entry_arcorg.id")).collect(Collectors.toList());
            // 打开核准单位
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_listf7");
            lsp.setBillFormId("eafc_arc_org");
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("800");
            styleCss.setWidth("1200");
            lsp.getOpenStyle().setInlineStyleCss(styleCss);
            // 过滤条件
            lsp.getListFilterParameter().setFilter(new QFilter("id", "not in", arcOrgIds));
            lsp.setCustomParams(new HashMap<>());
            // 初始是否显示标题
            lsp.setShowTitle(false);
            // 返回后的回调函数
            lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_EAFC_ORG_SELECT));
            lsp.setHasRight(true);
            lsp.setLookUp(true);
            // The close callback key set above is what closedCallBack matches before it appends
            // the picked rows.
            this.getView().showForm(lsp);
        } else if ("fpy_del_org".equals(itemKey)) {
            // 删除选中的分录行
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("fpy_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Rows are deleted by the indexes selected in the grid, not by record id.
            this.getModel().deleteEntryRows("fpy_entryentity", selectRows);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (CALLBACK_EAFC_ORG_SELECT.equals(actionId)) {
            // A return value that is not a ListSelectedRowCollection, null included, is ignored.
            Object returnData = evt.getReturnData();
            // 如果是多选控件返回list
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection listCollection = (ListSelectedRowCollection)returnData;
                // Turns the selected primary keys into Long ids for the "in" filter used by
                // newEntrysByOrgId.
                List<Long> listIds = CollectionUtil.convertToLongList(listCollection.getPrimaryKeyValues());
                // 把所选的具体值放到表体
                newEntrysByOrgId(listIds, false);
            }
        }
    }

    /**
     * 根据核准单位id列表将其数据载入到分录中
     *
     * @param listIds 核准单位id列表
     * @param isInit 是否为初始化加载，初始化时不刷新分录
     */
    private void newEntrysByOrgId(List<Long> listIds, boolean isInit) {
        // Loads the records together with their eafc_general_org fields, so each new row gets both
        // the record and its general org. Ids that match no record add no row.
        DynamicObject[] arcOrgs =
            BusinessDataServiceHelper.load("eafc_arc_org",
                "id,number,name,eafc_general_org,eafc_general_org.name,eafc_general_org.number,eafc_general_org.eafc_general_num",
                new QFilter("id", "in", listIds).toArray());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fpy_entryentity");
        for (DynamicObject arcOrg : arcOrgs) {
            // Each row is built from the entry's own type and appended at the end, so existing
            // rows keep their positions.
            DynamicObject entry = new DynamicObject(entryEntity.getDynamicObjectType());
            entry.set("fpy_entry_arcorg", arcOrg);
            entry.set("fpy_entry_genorg", arcOrg.getDynamicObject("eafc_general_org"));
            entryEntity.add(entry);
        }
        // Only the callback path, with isInit false, updates the entry cache and redraws the grid.
        // The afterCreateNewData path skips both.
        if (!isInit) {
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView("fpy_entryentity");
        }
    }
}
