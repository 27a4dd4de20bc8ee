/*
 * Places one or more archive boxes onto a chosen floor section of a storage shelf. Store configs,
 * their areas and the area shelves appear in a lazily loaded tree whose node ids have the form
 * "level:pk". Clicking a node opens a filtered lookup list inside this form, and its page id is
 * kept in the page cache. The OK button takes the single selected floor-section row, checks its
 * capacity, and then writes the new location and counts to the box, the floor section, the shelf,
 * linked volumes, base bills, invoices and box relations. The page cache also holds a serialized
 * copy of the tree, which the tree-text search walks and extends as it loads nodes.
 */
package kd.eafc.store.formplugin.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.constant.store.OrganizationWayEnum;
import kd.eafc.common.constant.store.ShelfConfigStatusEnum;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.servicehelper.PaperDocLogSaveHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.VolumeUtil;

/**
 * @ClassName : StoreOnshelvesFormPlugin
 */
public class StoreOnshelvesFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener {
    /**
     * 树形控件1
     */
    private static final String TREE_ENTITY_NAME = "eafc_tree_viewap";
    private static final String ITEM_REFRESH = "eafc_refresh";
    private static final String BTN_OK = "btnok";
    private static final String SEARCHAP_LOC = "eafc_loc_searchap";
    /**
     * Suffix of the page-cache key that holds the serialized root tree; it is prefixed with the
     * page id and a colon.
     */
    private static final String ROOT_TREE_NODE = "root_node";
    /**
     * Node ids are "level:pk": level 1 is a store config, level 2 an area row of that config and
     * level 3 a shelf config, so "2:500" is the area whose pk is 500.
     */
    private static final String LEVEL_ONE = "1";
    private static final String LEVEL_TWO = "2";
    private static final String LEVEL_THREE = "3";
    private static final String BILL_LIST_AREA = "eafc_bill_list_area";
    /**
     * Page-cache key holding the page id of the list most recently opened in the container, used
     * by the OK button and by the floor-section search.
     */
    private static final String BILL_LIST_PAGE_CACHE = "bill_list_cache";


    public StoreOnshelvesFormPlugin() {
    }

    /**
     * Wires the tree's click and expand events, the OK button and both search boxes to this
     * plugin; without these registrations the handlers below would never run.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getControl(TREE_ENTITY_NAME);
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeQueryListener(this);
        Button btnOk = getControl(BTN_OK);
        btnOk.addClickListener(this);
        Search search = this.getControl("eafc_searchap");
        search.addEnterListener(this);
        Search locSearch = this.getControl(SEARCHAP_LOC);
        locSearch.addEnterListener(this);
    }

    /**
     * 按钮点击事件
     *
     * @param evt/参数都在evt中
     */
    @Override
    public void click(EventObject evt) {
        // Only the OK button starts shelving; clicks from any other button are ignored here.
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            if (BTN_OK.equals(key)) {
                doOnShelvesOperate();
            }
        }
    }

    /**
     * Runs when the user expands a node; no TreeNode object is passed, so only the view and the
     * cached tree receive the children.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

        String nodeId = (String) treeNodeEvent.getNodeId();
        this.loadChildNode(nodeId, null);

    }

    /**
     * 动态加载 树形控件 子节点
     *
     * @param nodeId   当前的nodeId
     * @param treeNode 传入的treeNode对象
     */
    private void loadChildNode(String nodeId, TreeNode treeNode) {
        // Example: "1:12345" loads the areas of store config 12345 as "2:<areaPk>" nodes. For
        // "3:..." shelf ids and the "-1" root no branch matches, and nodeList stays null.
        String[] split = nodeId.split(":");
        String level = split[0];
        List<TreeNode> nodeList = null;
        if (LEVEL_ONE.equals(level)) {
            //仓库配置
            nodeList = this.loadStoreConfigChildTreeNode(nodeId, Long.parseLong(split[1]));
        } else if (LEVEL_TWO.equals(level)) {
            //库房区域配置节点
            nodeList = this.loadAreaConfigChildTreeNode(nodeId, Long.parseLong(split[1]));
        }

        TreeView treeView = getView().getControl(TREE_ENTITY_NAME);
        treeView.addNodes(nodeList);
        // Set only when called from the search traversal, so that the traversal can descend into
        // the children it has just loaded.
        if (treeNode != null) {
            treeNode.setChildren(nodeList);
        }
        // 加上缓存,好做重复便利
        TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get(getView().getPageId() + ":" + ROOT_TREE_NODE), TreeNode.class);
        TreeNode childNode = rootNode.getTreeNode(nodeId, 4);
        childNode.addChildren(nodeList);
        getPageCache().put(getPageCache().getPageId() + ":" + ROOT_TREE_NODE, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * 加载区域配置的子节点
     */
    private List<TreeNode> loadAreaConfigChildTreeNode(String parentId, Object pkValue) {
        // Shelves belong to an area through eafc_area_fid, so every shelf of the given area
        // becomes a level-three child.
        QFilter filter = new QFilter("eafc_area_fid", "=", pkValue);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_shelf_config", "id, eafc_shelf_name, eafc_shelf_status", new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Collections.EMPTY_LIST;
        }
        List<TreeNode> nodeList = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            {
                // The label is the status text in 【】 brackets followed by the shelf name, and the
                // node colour comes from the same status enum. A status code that maps to no enum
                // value would fail on getValue().
                ShelfConfigStatusEnum statusEnum = ShelfConfigStatusEnum.getEnumByCode(dynamicObject.getString("eafc_shelf_status"));
                String treeText = "【" + statusEnum.getValue() + "】" + dynamicObject.getString("eafc_shelf_name");
                TreeNode childNode = new TreeNode(parentId, LEVEL_THREE.concat(":").concat(String.valueOf(dynamicObject.getPkValue())), treeText, false);
                childNode.setColor(statusEnum.getColor());
                childNode.setIsOpened(false);
                nodeList.add(childNode);
            }

        }
        return nodeList;
    }


    /**
     * 加载仓库配置的子节点
     */
    private List<TreeNode> loadStoreConfigChildTreeNode(String parentId, Object pkValue) {
        // The areas are the eafc_entryentity rows of the store config, and each row's pk is used
        // in a "2:<rowPk>" id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, EntityMetadataCache.getDataEntityType("eafc_store_config_base"));
        DynamicObjectCollection areaCollection = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
        dynamicObject.getBoolean("eafc_area_config");
        if (CollectionUtils.isEmpty(areaCollection)) {
            return Collections.EMPTY_LIST;
        }
        List<TreeNode> nodeList = new ArrayList<>();
        for (DynamicObject area : areaCollection) {
            TreeNode childNode = new TreeNode(parentId, LEVEL_TWO.concat(":").concat(String.valueOf(area.getPkValue())), area.getString("eafc_area_name"), true);
            childNode.setIsOpened(false);
            nodeList.add(childNode);
        }
        return nodeList;
    }

    /**
     * 页面打开事件
     *
     * @param evt
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // Builds the root "-1" node with one child per visible store config, caches it and hides
        // the OK button and the floor search until a shelf is clicked.
        super.afterCreateNewData(evt);
        // 最大节点名
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The app id scopes the permission lookup below.
        String appId = showParameter.getAppId();
        showParameter.getFormId();
        //创建根结点
        TreeNode rootNode = new TreeNode();
        // The root uses id "-1", which treeNodeClick treats as the "all" node, and it is hidden
        // from view further down.
        rootNode.setParentid("");
        rootNode.setId("-1");
        rootNode.setText(ResManager.loadKDString("全部", "StoreOnshelvesFormPlugin_0", "eafc-store"));
        rootNode.setIsOpened(true);

        /**此处逻辑限制 按用户ARC授权处理**/
        // 用户拥有有权限的库房ARC组织集合
        String permissionItem = "47150e89000000ac"; //仓库配置:管理 的权限项信息

        // Finds the orgs on which the user holds the store-config manage permission item, then the
        // store configs related to those orgs.
        HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds(appId, "eafc_store_config_manage", permissionItem);
        List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
        List<Long> storeConfigList = PageUtils.getArcOrgRelData("eafc_store_config_base", hasPermOrgs);
        // 当前注册组织
        Object arcorgId = this.getView().getFormShowParameter().getCustomParam("eafc_arcorg.id");

        // Loads every field of the permitted configs, combining the id list with the
        // arc-control-strategy conditions: strategy "2", or strategy "1", blank or null.
        DynamicObject[] storeConfigs = BusinessDataServiceHelper.load("eafc_store_config_base", EafcUtil.getAllFieldSql("eafc_store_config_base", new String[]{"eafc_store_config_base", "eafc_entryentity"}), new QFilter("id", "in", storeConfigList)
                .and("fpy_arctrlstrategy", "=", "2") // 针对 归档口径组织1对1管控的库房 根据收盒的归档口径组织与当前注册档案组织过滤
                .or(new QFilter("fpy_arctrlstrategy", "in", new String[]{"1", "", " "}).or("fpy_arctrlstrategy", "is null", ""))
                .toArray());

        // A config that has rows in fpy_rel_arcorgdata is kept only if one of those rows names the
        // current arc org from the custom parameters; a config with no rows is always kept.
        // Example: linked to orgs 10 and 20 with current org 20, it is kept; with current org 30,
        // it is skipped.
        for (DynamicObject dynamicObject : storeConfigs) {
            if (QueryServiceHelper.exists("fpy_rel_arcorgdata", new QFilter("fpy_data_pk", "=", dynamicObject.get("id")).toArray())) {
                DynamicObject[] arcOrgDynamicObjects = BusinessDataServiceHelper.load("fpy_rel_arcorgdata", "fpy_arcorg_pk", new QFilter("fpy_data_pk", "=", dynamicObject.get("id")).toArray());
                // When relation rows exist, eafc_arcorg.id must be present, because it is
                // converted through toString and Long.valueOf.
                boolean hasCurrentArcOrg = Arrays.stream(arcOrgDynamicObjects).map(arcOrgObj -> arcOrgObj.get("fpy_arcorg_pk")).anyMatch(orgId -> Long.valueOf(arcorgId.toString()).equals(orgId));
                if (!hasCurrentArcOrg) {
                    continue;
                }
            }
            // Store nodes carry the config name and id "1:<pk>" and hang directly under the root.
            TreeNode treeNode = new TreeNode("-1", LEVEL_ONE.concat(":").concat(String.valueOf(dynamicObject.getPkValue())), dynamicObject.getString("name"), true);
            rootNode.addChild(treeNode);
        }
        TreeView treeView = getView().getControl(TREE_ENTITY_NAME);
        // The root is hidden, so the user sees the store configs as the top level.
        treeView.addNode(rootNode);
        treeView.setRootVisible(false);
        // Must be cached before any expand or search, because loadChildNode and search both read
        // this entry back.
        getPageCache().put(getPageCache().getPageId() + ":" + ROOT_TREE_NODE, SerializationUtils.toJsonString(rootNode));

        //设置确认按钮不可见
        getView().setVisible(Boolean.FALSE, BTN_OK, SEARCHAP_LOC);
    }


    /**
     * 根据缓存中打开的列表的key获取 工作区的子视图
     *
     * @return 子视图
     */
    private IFormView getCurrentBillListView() {
        // The id comes from openCustomBillListForm. Before any node has been clicked there is
        // none, and a business exception asks the user to click a tree node first.
        String listPageId = getPageCache().get(BILL_LIST_PAGE_CACHE);
        if (listPageId == null) {
            throw new KDBizException(ResManager.loadKDString("请先点击树状结构节点以打开列表页面", "StoreOnshelvesFormPlugin_1", "eafc-store"));
        }
        return getView().getView(listPageId);
    }


    /**
     * 树形节点点击事件
     *
     * @param evt 事件
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        // The "all" node opens nothing; it only hides the OK button and the floor search again.
        String nodeId = (String) evt.getNodeId();
        if ("-1".equals(nodeId)) { // 全部节点
            getView().setVisible(Boolean.FALSE, BTN_OK, SEARCHAP_LOC);
            return;
        }

        String[] split = nodeId.split(":");
        String level = split[0];
        if (LEVEL_ONE.equals(level)) {
            // Starts empty, so a missing store config still produces an "in" filter over no area
            // ids.
            List<Object> areaPkValueList = Collections.EMPTY_LIST;
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(split[1]), EntityMetadataCache.getDataEntityType("eafc_store_config_base"));
            if (dynamicObject != null) {
                // Collects the pk of every area row, so the list shows the shelves of all areas of
                // this store.
                areaPkValueList = dynamicObject.getDynamicObjectCollection("eafc_entryentity").stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            }
            QFilter filter = new QFilter("eafc_area_fid", "in", areaPkValueList);
            this.openCustomBillListForm("eafc_shelf_config_pc", ResManager.loadKDString("库房", "StoreOnshelvesFormPlugin_2", "eafc-store"), filter, null);
            getView().setVisible(Boolean.FALSE, BTN_OK, SEARCHAP_LOC);
        } else if (LEVEL_TWO.equals(level)) {
            // An area node lists only the shelves of that one area.
            QFilter filter = new QFilter("eafc_area_fid", "=", Long.parseLong(split[1]));
            this.openCustomBillListForm("eafc_shelf_config_pc", ResManager.loadKDString("库房-区域", "StoreOnshelvesFormPlugin_3", "eafc-store"), filter, null);
            getView().setVisible(Boolean.FALSE, BTN_OK, SEARCHAP_LOC);
        } else if (LEVEL_THREE.equals(level)) {
            // A shelf node switches to the floor-section list filtered by that shelf, which is the
            // only list the OK button and the floor search act on.
            QFilter filter = new QFilter("eafc_shelf_fid", "=", Long.parseLong(split[1]));
            this.openCustomBillListForm("eafc_floor_config_base_pc", ResManager.loadKDString("库房-区域-柜子", "StoreOnshelvesFormPlugin_4", "eafc-store"), filter, null);
            // 入参携带案卷盒时才显示确认按钮与层节查询
            if (this.getView().getFormShowParameter().getCustomParam("eafc_archive_box_id") != null) {
                // Shelving needs box ids in the custom parameters, so without them the shelf list
                // opens but the OK button stays hidden.
                getView().setVisible(Boolean.TRUE, BTN_OK, SEARCHAP_LOC);
            }
        }

    }

    /**
     * Opens the generic bos_list form for billFormId inside the BILL_LIST_AREA container, in
     * lookup mode, with the given filter and an optional preselected row.
     */
    private void openCustomBillListForm(String billFormId, String title, QFilter filter, Object selectedRowPkId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(BILL_LIST_AREA);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(billFormId);
        //设置过滤条件
        ListFilterParameter filterParameter = new ListFilterParameter();
        // The tree-derived filter travels in the list filter parameter, so each node click opens a
        // list limited to that node.
        filterParameter.setFilter(filter);
        showParameter.setListFilterParameter(filterParameter);
        showParameter.setCaption(title);
        showParameter.setLookUp(true);
        if (selectedRowPkId != null) {
            showParameter.setSelectedRow(selectedRowPkId);
        }
        this.getView().showForm(showParameter);
        // The page id is read after showForm and overwrites any earlier entry, so later lookups
        // always reach the most recently opened list.
        this.getPageCache().put(BILL_LIST_PAGE_CACHE, showParameter.getPageId());
    }


    /**
     * 所选择的位置上架
     */
    private void doOnShelvesOperate() {
        // 选中的列表
        IFormView currentBillListView = this.getCurrentBillListView();
        // Reads the selection from the list's billlistap control; exactly one row is required, so
        // zero rows or several rows only show a tip.
        BillList billList = currentBillListView.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if (selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条层节数据", "StoreOnshelvesFormPlugin_5", "eafc-store"));
            return;
        }
        // 开始移位
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        // The selected row is loaded as eafc_floor_config_base, the entity listed for shelf nodes.
        DynamicObject eafcFloorPartConfig = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "eafc_floor_config_base");

        // An enable value of "2" marks the section as disabled and stops here.
        if ("2".equals(eafcFloorPartConfig.getString("enable"))) {
            getView().showTipNotification(ResManager.loadKDString("所选层节容量已被禁用请重新选择", "StoreOnshelvesFormPlugin_6", "eafc-store"));
            return;
        }

        // Full when used meets or exceeds total, for example 5 of 5, or when enable is "0", which
        // onShelvesDo sets once the idle count reaches zero.
        if (eafcFloorPartConfig.getLong("eafc_box_used") >= eafcFloorPartConfig.getLong("eafc_box_total") || "0".equals(eafcFloorPartConfig.getString("enable"))) {
            getView().showTipNotification(ResManager.loadKDString("所选层节容量已满请重新选择", "StoreOnshelvesFormPlugin_7", "eafc-store"));
            return;
        }
        // 开始回写
        List<Object> eafcArchiveBoxIds = (List<Object>) getView().getFormShowParameter().getCustomParam("eafc_archive_box_id");
        // Without box ids in the custom parameters the method returns silently, with no message
        // and no close.
        if (eafcArchiveBoxIds == null) {
            return;
        }

        // All boxes must fit at once. Example: idle 2 with 3 boxes is rejected before anything is
        // written.
        if (eafcFloorPartConfig.getLong("eafc_box_idle") < eafcArchiveBoxIds.size()) {
            getView().showTipNotification(ResManager.loadKDString("所选层节容量不足请重新选择", "StoreOnshelvesFormPlugin_8", "eafc-store"));
            return;
        }

        // Only after every box is written is "eafc_onshelves" returned to the parent form and this
        // form closed.
        this.onShelves(eafcFloorPartConfig, eafcArchiveBoxIds);
        getView().returnDataToParent("eafc_onshelves");
        getView().close();
    }

    /**
     * Boxes are handled one by one against the same floor-section object, so its counters carry
     * over between iterations. Example: idle 3 with two boxes gives 2 and then 1.
     */
    private void onShelves(DynamicObject eafcFloorPartConfig, List<Object> eafcArchiveBoxIds) {
        for (Object eafcArchiveBoxId : eafcArchiveBoxIds) {
            onShelvesDo(eafcFloorPartConfig, eafcArchiveBoxId);
        }
    }

    /**
     * 回写单条数据
     */
    private static void onShelvesDo(DynamicObject eafcFloorPartConfig, Object eafcArchiveBoxId) {
        // 回写案卷盒
        DynamicObject eafcArchiveBox = BusinessDataServiceHelper.loadSingle(eafcArchiveBoxId, "eafc_voucher_soft_box");
        // The box takes the floor section as its location and the VAR_1 status of the box-status
        // enum, and is updated before the section is touched.
        eafcArchiveBox.set("eafc_shelf_location_obj", eafcFloorPartConfig);
        eafcArchiveBox.set("eafc_box_status", EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()); //已上架
        SaveServiceHelper.update(eafcArchiveBox);
        // 回写层节
        // 1. 已用+1
        int eafcBoxIdle = eafcFloorPartConfig.getInt("eafc_box_idle") - 1;
        // Moves one slot from idle to used on the in-memory section. When idle reaches 0, enable
        // becomes "0", which the capacity check treats as full.
        eafcFloorPartConfig.set("eafc_box_used", eafcFloorPartConfig.getInt("eafc_box_used") + 1);
        eafcFloorPartConfig.set("eafc_box_idle", eafcBoxIdle);
        // 2. 可用容量为1则禁用并插入案卷盒信息
        if (eafcBoxIdle == 0) {
            eafcFloorPartConfig.set("enable", "0");
        }
        DynamicObjectCollection dynamicObjectCollection = eafcFloorPartConfig.getDynamicObjectCollection("eafc_entryentity");
        // Each shelved box adds a row holding its number, volume, name, business, encrypt type,
        // mask and id, with the id kept as the link back to the box.
        DynamicObject dynamicItem = dynamicObjectCollection.addNew();
        dynamicItem.set("eafc_box_no", eafcArchiveBox.get("eafc_box_num"));
        dynamicItem.set("eafc_archive_num_no", eafcArchiveBox.get("eafc_volume"));
        dynamicItem.set("eafc_file_sign", eafcArchiveBox.get("eafc_box_name"));
        dynamicItem.set("eafc_business_type", eafcArchiveBox.get("eafc_business"));
        dynamicItem.set("eafc_encrypt_type", eafcArchiveBox.get("eafc_encrypt_type"));
        dynamicItem.set("eafc_desc", eafcArchiveBox.get("eafc_mask"));
        dynamicItem.set("eafc_box_fid", eafcArchiveBox.get("id")); // 关联字段

        // Saving the section inside the loop persists the counters and rows after each box; the
        // next box then continues from the same object.
        SaveServiceHelper.save(new DynamicObject[]{eafcFloorPartConfig});

        // 回写柜子 查询柜子
        DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(eafcFloorPartConfig.get("eafc_shelf_fid"), "eafc_shelf_config");
        // The parent shelf is loaded through eafc_shelf_fid and gets the same plus-one and
        // minus-one count change and the same copied row. Its enable flag is never changed here.
        eafcShelfConfig.set("eafc_box_used", eafcShelfConfig.getInt("eafc_box_used") + 1);
        eafcShelfConfig.set("eafc_box_idle", eafcShelfConfig.getInt("eafc_box_idle") - 1);

        DynamicObjectCollection shelfCollection = eafcShelfConfig.getDynamicObjectCollection("eafc_entryentity");
        DynamicObject shelfDynamicItem = shelfCollection.addNew();

        shelfDynamicItem.set("eafc_box_no", eafcArchiveBox.get("eafc_box_num"));
        shelfDynamicItem.set("eafc_archive_num_no", eafcArchiveBox.get("eafc_volume"));
        shelfDynamicItem.set("eafc_file_sign", eafcArchiveBox.get("eafc_box_name"));
        shelfDynamicItem.set("eafc_business_type", eafcArchiveBox.get("eafc_business"));
        shelfDynamicItem.set("eafc_encrypt_type", eafcArchiveBox.get("eafc_encrypt_type"));
        shelfDynamicItem.set("eafc_desc", eafcArchiveBox.get("eafc_mask"));
        shelfDynamicItem.set("eafc_box_fid", eafcArchiveBox.get("id")); // 关联字段
        SaveServiceHelper.save(new DynamicObject[]{eafcShelfConfig});

        //	1.1同步案卷(eafc_volume)
        updateFileLocation(eafcArchiveBoxId, eafcFloorPartConfig, "eafc_volume");
        // Reloads the box for the shelving log. If the box has volumes, the log is written against
        // them; otherwise it is written against the box's base bills.
        DynamicObject boxDyn = BusinessDataServiceHelper.loadSingle(eafcArchiveBoxId, EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
        QFilter boxFilter = new QFilter("eafc_box", "=", eafcArchiveBoxId);
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_volume", boxFilter.toArray(), null, -1);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (dynamicObjects.length>0){
            PaperDocLogSaveHelper.batchSaveLog(boxDyn, OrganizationWayEnum.SHELVE, dynamicObjects);
        }else {
            //	1.2同步原始单据(eafc_base_bill)
            primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", boxFilter.toArray(), null, -1);
            dynamicObjects = BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            PaperDocLogSaveHelper.batchSaveLog(boxDyn, OrganizationWayEnum.SHELVE, dynamicObjects);
        }

        //	2.同步原始单据(eafc_base_bill)
        updateFileLocation(eafcArchiveBoxId, eafcFloorPartConfig, "eafc_base_bill");

        //	3.同步票据表(eafc_invoice)
        updateFileLocation(eafcArchiveBoxId, eafcFloorPartConfig,"eafc_invoice");


        // 案卷盒与单据关联关系表更新
        // eafc_bill_box
        updateFileBoxRelation(eafcFloorPartConfig, eafcArchiveBoxId);
    }

    /**
     * Points every box-bill relation row of this box at the new floor section. A null id is
     * skipped.
     */
    private static void updateFileBoxRelation(DynamicObject eafcFloorPartConfig, Object eafcArchiveBoxId) {
        if (eafcArchiveBoxId == null) {
            return;
        }
        // The id is cast to Long, so a box id of any other type fails here.
        QFilter qFilter = new QFilter("eafc_boxid", "=", (Long) eafcArchiveBoxId);
        DynamicObject[] rels = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_shelf_location_obj", qFilter.toArray());
        if (rels == null) {
            return;
        }
        // Each relation row is updated on its own.
        for (DynamicObject rel : rels) {
            rel.set("eafc_shelf_location_obj", eafcFloorPartConfig);
            SaveServiceHelper.update(rel);
        }
    }

    /**
     * Finds the records of entityName whose eafc_box is the given box and points each one at the
     * floor section; if there are none, nothing is done.
     */
    private static void updateFileLocation(Object archiveBoxId, DynamicObject eafcFloorPartConfig, String entityName) {
        QFilter boxFilter = new QFilter("eafc_box", "=", archiveBoxId);
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, boxFilter.toArray(), null, -1);
        if (primaryKeys==null || primaryKeys.isEmpty()){
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        if (records != null && records.length > 0) {
            for (DynamicObject record : records) {
                if (record != null) {
                    record.set("eafc_shelf_location_obj", eafcFloorPartConfig);
                }
            }
            // Base bills are passed to VolumeUtil.syncBaseBillData and get a VAR_7 behavior log
            // instead of the generic save used for the other entities.
            if (entityName.equals("eafc_base_bill")){
                //收盒后同步业务数据接口
                VolumeUtil.syncBaseBillData(records);
                BehaviorSaveService.saveBehavior(records, FpyBehaviorLogConstant.Behavior.VAR_7.getValue());
            }else {
                // Volumes and invoices are saved through the entity type. Invoices also get the
                // VAR_7 behavior log, while volumes do not.
                BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType(entityName), records);
                if (entityName.equals("eafc_invoice")){
                    //收盒后同步行为数据
                    BehaviorSaveService.saveBehavior(records, FpyBehaviorLogConstant.Behavior.VAR_7.getValue());
                }
            }
        }
    }

    /**
     * 获取查询列表
     *
     * @return List<String>
     */
    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        // Leaves the suggestion list to the interface default.
        return SearchEnterListener.super.getSearchList(evt);
    }

    /**
     * 获取复杂查询列表
     *
     * @return List<Object>
     */
    @Override
    public List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        // Leaves the complex suggestion list to the interface default.
        return SearchEnterListener.super.getComPlexSearchList(evt);
    }

    /**
     * 查询
     *
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Two boxes share this handler: eafc_searchap steps through tree matches, and SEARCHAP_LOC
        // filters the floor-section list.
        Object source = evt.getSource();
        if (source instanceof Search) {
            Search searchAp = (Search) source;
            String key = searchAp.getKey();
            if ("eafc_searchap".equals(key)) {
                IPageCache pageCache = this.getPageCache();
                String searchText = evt.getText();

                // 缓存中 存放的是查询出来的结果
                String searchNodesCacheKey = getView().getPageId() + "_searchNodes";
                // The match cache holds the results of the last full traversal, the search-nodes
                // cache holds the list that is being stepped through, and the index cache holds
                // the next position to click.
                String matchNodesCacheKey = getView().getPageId() + "_matchNodes"; //每次查询出来的结果都存放到这里
                String oldSearchTextCacheKey = getView().getPageId() + "_oldSearchText"; //记录上次搜索的文本,若发生修改,则更新
                String searchIndexCacheKey = getView().getPageId() + "_searchIndex";
                //得到上次搜索的字符串
                String oldSearchText = pageCache.get(oldSearchTextCacheKey);
                //当前这次搜索的字符串
                pageCache.put(oldSearchTextCacheKey, searchText);

                // The previous text is read before the new text is stored, so the comparison below
                // sees the last search and not the current one.
                String matchNodesCache = pageCache.get(matchNodesCacheKey);

                String rootNodeStr = pageCache.get(getView().getPageId() + ":" + ROOT_TREE_NODE);
                TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
                List<TreeNode> treeNodes;
                //判断文本框是否修改, 如果过修改,则直接查询4层数据
                if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {

                    // Walks the cached tree up to four levels (all, store, area, shelf) for nodes
                    // whose text matches. Each node visited triggers loadChildNode, so unexpanded
                    // branches are loaded and cached as the walk proceeds. The index is reset to
                    // 0.
                    treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, (node) -> {
                        this.loadChildNode(node.getId(), node);
                    }, 4); // 整个树的深度为 全部->仓库->区域->柜子  4层,需要搜索4层

                    pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                    pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                } else {
                    //文本没有修改,则看看是否有 searchNodeCache
                    String searchNodesCache = pageCache.get(searchNodesCacheKey);
                    // With the same text as before, the stored search list is reused, or the match
                    // list if that is blank, so the tree is not walked again.
                    if (StringUtils.isBlank(searchNodesCache)) { //若为空,则使用副本
                        treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
                    } else {
                        treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
                    }
                }
                if (treeNodes.isEmpty()) { //如果缓存中没有找到,或者缓存中没有这个key, 则查询4层数据

                    // When nothing is found, the walk is repeated and the empty result is cached
                    // before the "nothing found" tip is shown.
                    treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, (node) -> {
                        this.loadChildNode(node.getId(), node);
                    }, 4);// 整个树的深度为 全部->仓库->区域->柜子  4层,需要搜索4层

                    pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                    pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                    getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项。", "StoreOnshelvesFormPlugin_9", "eafc-store"));
                } else {
                    TreeView treeView = this.getControl(TREE_ENTITY_NAME);
                    // Each press clicks the next match. Example: with 3 matches, presses one to
                    // three click matches 0, 1 and 2, leaving index 3, and the fourth press wraps
                    // to 0.
                    if (!kd.bos.orm.util.StringUtils.isEmpty(pageCache.get(searchIndexCacheKey))) {
                        //获取上次点到第几个了
                        int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                        //如果等于size 则从头第一个开始点击.
                        if (indexCache == treeNodes.size()) {
                            // Wraps only when the index equals the size exactly, so the list must
                            // not shrink below a stored index.
                            indexCache = 0;
                        }
                        TreeNode treeNode = treeNodes.get(indexCache);
                        // Focuses the match, expands its parent and requests a click on it through
                        // the tree, so the node's list opens as it would for a user click.
                        treeView.focusNode(treeNode);
                        treeView.showNode(treeNode.getParentid()); //展开父节点
                        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId()); //点击对应的项
                        indexCache += 1;
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    } else {
                        //第一次查询的结果默认点开0号的
                        treeView.focusNode(treeNodes.get(0));
                        // Reached only when no index is stored: the first match is focused but not
                        // clicked, and the index starts at 0.
                        pageCache.put(searchIndexCacheKey, String.valueOf(0));
                    }
                    pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes)); //将每次搜索过的结果都给放进去
                }
            } else if (SEARCHAP_LOC.equals(key)) { // 层节查询按钮
                String searchText = evt.getText();
                //根据缓存中打开的列表的key获取 工作区的子视图
                String listPageId = this.getView().getPageCache().get(BILL_LIST_PAGE_CACHE);
                // Does nothing until a list has been opened from the tree.
                if (kd.bos.orm.util.StringUtils.isEmpty(listPageId)) {
                    return;
                }
                IFormView formView = this.getView().getView(listPageId);
                if (formView instanceof ListView) {
                    ListView listView = (ListView) formView;
                    String entityTypeId = listView.getEntityTypeId();
                    // The filter applies only while the open list is the floor-section list, that
                    // is, after a shelf node has been clicked.
                    if (!"eafc_floor_config_base".equals(entityTypeId)) {
                        return;
                    }
                    BillList billList = listView.getControl("billlistap");
                    if (!kd.bos.orm.util.StringUtils.isEmpty(searchText)) {
                        // Matches sections whose number or name contains the text. Blank text
                        // keeps the current filter and only refreshes the list.
                        billList.setFilter(new QFilter("number", "like", "%" + searchText + "%").or("name", "like", "%" + searchText + "%"));
                    }
                    listView.refresh();
                    // The list is a separate child view, so after it is refreshed its actions are
                    // sent through this view.
                    getView().sendFormAction(listView);
                }

            }
        }

    }


}
