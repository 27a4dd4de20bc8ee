/*
 * Builds a lazily expanding tree of stores, their area entries and the shelves under each area,
 * and opens a matching bill list in an embedded panel when a node is clicked. Node ids are
 * "level:primaryKey" strings, and the whole tree is kept as JSON in the page cache under the page
 * id plus ":root_node", so loading children, searching and status changes all work on the cached
 * copy. Toolbar items forward operations to the embedded list, whose page id is cached when it is
 * opened. Enabling and disabling saves the selected list rows and recolours the matching shelf
 * nodes.
 */
package kd.eafc.store.formplugin;

import java.util.ArrayList;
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.ShelfConfigStatusEnum;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;

/**
 * 库房配置树表单插件
 */
public class StoreConfigManageTreeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener {

    /**
     * Key of the tree control. Every tree lookup, node add and node update in this plugin goes
     * through it.
     */
    private static final String TREE_ENTITY_NAME = "eafc_tree_viewap";
    /**
     * 刷新item key.
     */
    private static final String ITEM_REFRESH = "eafc_refresh";
    /**
     * 打印二维码 item key.
     */
    private static final String ITEM_PRINT_BARCODE = "eafc_print_barcode";
    /**
     * 打印设置 item key.
     */
    private static final String ITEM_PRINT_SETTING = "eafc_print_setting";
    /**
     * 列表导出 item key.
     */
    private static final String ITEM_EXPORT_LIST = "eafc_export_list";

    /**
     * 启用 item key.
     */
    private static final String ITEM_ENABLE = "eafc_enable";

    /**
     * 禁用 item key.
     */
    private static final String ITEM_DISABLE = "eafc_disable";

    /**
     * 上架 item key.
     */
    private static final String ITEM_EAFC_ONSHELVES = "eafc_onshelves";

    /**
     * 根节点.
     */
    private static final String ROOT_TREE_NODE = "root_node";

    /**
     * 树结构层级
     */
    private static final String LEVEL_ONE = "1";
    /**
     * 树结构层级
     */
    private static final String LEVEL_TWO = "2";
    /**
     * 树结构层级
     */
    private static final String LEVEL_THREE = "3";

    /**
     * 启用状态值
     */
    private static final String ENABLE_KEY = "1";

    /**
     * Status value written when disabling. It is also the value that routes a request to the
     * disable branch.
     */
    private static final String DISABLE_KEY = "2";

    /**
     * A second value that setBusinessObjectStatus also routes to disable. itemClick itself only
     * passes ENABLE_KEY or DISABLE_KEY.
     */
    private static final String ADAPTOR_DISABLE_KEY = "0";

    /**
     * 具体业务单据列表面板标识
     */
    private static final String BILL_LIST_AREA = "eafc_bill_list_area";

    /**
     * 列表页面pageId的缓存key.
     */
    private static final String BILL_LIST_PAGE_CACHE = "bill_list_cache";

    /**
     * Wires this plugin to the tree's click and lazy child-query events, the toolbar's item clicks
     * and the search box's Enter key. Without these registrations, none of the overridden handlers
     * below would fire.
     */
    @Override
    public void registerListener(EventObject e) {
        //注册树情况
        final TreeView tree = (TreeView) this.getControl(TREE_ENTITY_NAME);
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeQueryListener(this);

        //注册工具栏事件
        final Toolbar toolBar = this.getControl("eafc_toolbarap");
        toolBar.addItemClickListener(this);

        //注册sreach组件
        final Search search = this.getControl("eafc_searchap");
        search.addEnterListener(this);
    }

    /**
     * Maps toolbar item keys either to a list operation run on the embedded bill list, or to a
     * status change on its selected rows. Unknown keys are ignored. ITEM_EAFC_ONSHELVES has no
     * branch here.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ((ITEM_PRINT_BARCODE).equals(itemKey)) {
            doBillListOperate("printpreview");
        } else if (ITEM_REFRESH.equals(itemKey)) {
            doBillListOperate("refresh");
        } else if (ITEM_EXPORT_LIST.equals(itemKey)) {
            doBillListOperate("exportlistbyselectfields");
        } else if (ITEM_ENABLE.equals(itemKey)) {
            setBusinessObjectStatus(ENABLE_KEY);
        } else if (ITEM_DISABLE.equals(itemKey)) {
            setBusinessObjectStatus(DISABLE_KEY);
        } else if (ITEM_PRINT_SETTING.equals(itemKey)) {
            doBillListOperate("printsetting");
        }
    }

    /**
     * When the form is opened with an archive box id, hides the barcode print item, the enable
     * item and one further bar item before data binding.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object archiveBoxPkId = showParameter.getCustomParam("eafc_archive_box_id");
        //从档案盒打开时，将这三个按钮隐藏掉
        if (archiveBoxPkId != null) {
            getView().setVisible(Boolean.FALSE, new String[]{ITEM_PRINT_BARCODE, ITEM_ENABLE, "eafc_baritemap2"});
        }
    }


    /**
     * Loads the rows ticked in the embedded list, sets their status field, saves them, refreshes
     * the list and shows the message returned by enable or disable. If nothing is selected, it
     * shows a tip and returns without loading or saving anything.
     */
    private void setBusinessObjectStatus(String statusValue) {
        IFormView currentBillListView = getCurrentBillListView();
        BillList billList = (BillList) currentBillListView.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选数据", "StoreConfigManageTreeFormPlugin_0", "eafc-store", new Object[0]));
            return;
        }

        // Only primary keys are taken from the selection. The full records are then loaded fresh
        // from the database so that the save writes complete objects.
        Object[] pkValues = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();

        // The list was opened with a "_pc" bill form id. Stripping that suffix gives the entity to
        // load, e.g. "eafc_floor_config_base_pc" becomes "eafc_floor_config_base".
        String realBillId = billList.getBillFormId().replace("_pc", "");

        DynamicObject[] dynamicObjectList = BusinessDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType(realBillId));
        //层节数据使用enable字段作为状态
        String statusKey = "eafc_shelf_status";
        String result = null;
        // Any entity whose id contains "floor" keeps its status in "enable" instead of
        // "eafc_shelf_status".
        if (realBillId.contains("floor")) {
            statusKey = "enable";
        }
        if (ENABLE_KEY.equals(statusValue)) {
            result = enable(dynamicObjectList, statusValue, statusKey);
        } else if (DISABLE_KEY.equals(statusValue) || ADAPTOR_DISABLE_KEY.equals(statusValue)) {
            result = disable(dynamicObjectList, statusValue, statusKey);
        }

        // This runs after enable or disable has updated every object. If disable throws a
        // KDBizException, nothing is saved and the list is not refreshed.
        SaveServiceHelper.save(dynamicObjectList);
        currentBillListView.invokeOperation("refresh");
        currentBillListView.showSuccessNotification(result);
        getView().sendFormAction(currentBillListView);
    }

    /**
     * Writes the status to every loaded object. For each object whose "3:<pk>" node is found under
     * the focused tree node, it rebuilds the node text as 【status label】 plus the shelf name,
     * applies the status colour and pushes the change to the tree control.
     */
    private String enable(DynamicObject[] dynamicObjectList, String statusValue, String statusKey) {
        TreeNode focusNode = getFocusNode();
        TreeView treeView = getView().getControl(TREE_ENTITY_NAME);
        for (DynamicObject dynamicObject : dynamicObjectList) {
            dynamicObject.set(statusKey, statusValue);
            // A shelf with pk 42 is looked up as "3:42". Records with no matching node under the
            // focus node, such as rows from another subtree, are left without a tree update.
            TreeNode treeNode = focusNode.getTreeNode(LEVEL_THREE.concat(":") + dynamicObject.getPkValue(), 4);
            if (treeNode != null) {
                ShelfConfigStatusEnum statusEnum = ShelfConfigStatusEnum.getEnumByCode(dynamicObject.getString("eafc_shelf_status"));
                treeNode.setText("【" + statusEnum.getValue() + "】" + dynamicObject.getString("eafc_shelf_name"));
                treeNode.setColor(statusEnum.getColor());
                treeView.updateNode(treeNode);
            }
        }
        return ResManager.loadKDString("启用成功", "StoreConfigManageTreeFormPlugin_1", "eafc-store", new Object[0]);
    }

    /**
     * Works like enable, but first rejects any object whose "eafc_entryentity" collection is
     * non-empty. The message names a shelf config by "billno" or a floor config by "number".
     */
    private String disable(DynamicObject[] dynamicObjectList, String statusValue, String statusKey) {
        TreeNode focusNode = getFocusNode();
        TreeView treeView = (TreeView) this.getView().getControl(TREE_ENTITY_NAME);
        for (DynamicObject dynamicObject : dynamicObjectList) {
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
            // The exception aborts the whole loop. Objects earlier in the array may already have
            // their status set in memory, but setBusinessObjectStatus never reaches the save.
            if (!CollectionUtils.isEmpty(collection)) {
                String name = dynamicObject.getDynamicObjectType().getName();
                if ("eafc_shelf_config".equals(name)) {
                    throw new KDBizException(ResManager.loadKDString("柜子编号为: ", "StoreConfigManageTreeFormPlugin_2", "eafc-store", new Object[0]) + dynamicObject.get("billno") + ResManager.loadKDString(" 的数据存在上架的盒子，无法禁用", "StoreConfigManageTreeFormPlugin_3", "eafc-store", new Object[0]));
                }
                if ("eafc_floor_config_base".equals(name)) {
                    throw new KDBizException(ResManager.loadKDString("层节号为:", "StoreConfigManageTreeFormPlugin_4", "eafc-store", new Object[0]) + dynamicObject.get("number") + ResManager.loadKDString("的数据存在上架的盒子，无法禁用", "StoreConfigManageTreeFormPlugin_5", "eafc-store", new Object[0]));
                }
            }
            // The status is set only after the entry check passes for this object.
            dynamicObject.set(statusKey, statusValue);
            TreeNode treeNode = focusNode.getTreeNode(LEVEL_THREE.concat(":") + dynamicObject.getPkValue(), 4);
            if (treeNode != null) {
                ShelfConfigStatusEnum statusEnum = ShelfConfigStatusEnum.getEnumByCode(dynamicObject.getString("eafc_shelf_status"));
                treeNode.setText("【" + statusEnum.getValue() + "】" + dynamicObject.getString("eafc_shelf_name"));
                treeNode.setColor(statusEnum.getColor());
                treeView.updateNode(treeNode);
            }
        }
        return ResManager.loadKDString("禁用成功", "StoreConfigManageTreeFormPlugin_6", "eafc-store", new Object[0]);
    }

    /**
     * Runs a named operation on the embedded list view. It then sends the list's pending actions
     * back through this view so the client actually receives them.
     */
    private void doBillListOperate(String operateKey) {
        final IFormView listView = this.getCurrentBillListView();
        listView.invokeOperation(operateKey);
        this.getView().sendFormAction(listView);
    }

    /**
     * Returns the list view opened by the most recent node click. Before any node has been clicked
     * the cache key is absent, and toolbar actions fail with a message asking the user to click a
     * tree node first.
     */
    private IFormView getCurrentBillListView() {
        final String listPageId = this.getPageCache().get(BILL_LIST_PAGE_CACHE);
        if (listPageId == null) {
            throw new KDBizException(ResManager.loadKDString("请先点击树状结构节点以打开列表页面", "StoreConfigManageTreeFormPlugin_7", "eafc-store", new Object[0]));
        }
        return this.getView().getView(listPageId);
    }

    /**
     * Builds the "全部" root with id "-1" and one opened level-one child per store config the user
     * may see, then adds it to the tree with the root hidden. The root is also serialised into the
     * page cache, which later methods read and rewrite.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        final String appId = showParameter.getAppId();
        showParameter.getFormId();
        //初始化根节点
        //此处初始化的根节点是"全部"
        TreeNode rootNode = new TreeNode();
        rootNode.setParentid("");
        rootNode.setId("-1");
        rootNode.setText(ResManager.loadKDString("全部", "StoreConfigManageTreeFormPlugin_8", "eafc-store", new Object[0]));
        rootNode.setIsOpened(true);

        // Gets the organisations for which the user holds the given permission in this app. These
        // are mapped to related store config ids, which limit the stores shown.
        HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds(appId, "eafc_store_config_manage", "47150e89000000ac");
        List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
        List<Long> storeConfigList = PageUtils.getArcOrgRelData("eafc_store_config_base", hasPermOrgs);
        // Loads the permitted store configs together with a condition on "fpy_arctrlstrategy" that
        // accepts "2", "1", blank, a single space or null.
        DynamicObject[] storeConfigs = BusinessDataServiceHelper.load("eafc_store_config_base", EafcUtil.getAllFieldSql("eafc_store_config_base", new String[]{"eafc_store_config_base", "eafc_entryentity"}), new QFilter("id", "in", storeConfigList).and("fpy_arctrlstrategy", "=", "2").or(new QFilter("fpy_arctrlstrategy", "in", new String[]{"1", "", " "}).or("fpy_arctrlstrategy", "is null", "")).toArray());
        for (DynamicObject dynamicObject : storeConfigs) {
            // Level-one ids take the form "1:<store pk>" with parent "-1", e.g. "1:1001".
            // loadChildNode and treeNodeClick split on ":" to recover the level and the pk.
            TreeNode treeNode = new TreeNode("-1", LEVEL_ONE.concat(":").concat(String.valueOf(dynamicObject.getPkValue())), dynamicObject.getString("name"), true);
            rootNode.addChild(treeNode);
        }

        TreeView treeView = getView().getControl(TREE_ENTITY_NAME);
        treeView.addNode(rootNode);
        treeView.setRootVisible(false);
        // This cached JSON is the tree that loadChildNode, search, jumpFromBoxList and
        // getFocusNode deserialize. Any later node changes must be written back under the same
        // key.
        this.getPageCache().put(this.getPageCache().getPageId() + ":" + ROOT_TREE_NODE, SerializationUtils.toJsonString(rootNode));
        //二维码打印、上架按钮在树节点选中柜子节点时显示
        this.getView().setVisible(Boolean.FALSE, ITEM_PRINT_BARCODE);
        this.getView().setVisible(Boolean.FALSE, ITEM_EAFC_ONSHELVES);

    }

    /**
     * Runs after binding, so the tree built in afterCreateNewData is already cached. If a floor
     * config id was passed in, it navigates to that floor.
     */
    @Override
    public void afterBindData(EventObject e) {
        //加载完整个树结构之后是否需要跳转到具体的节点
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object floorConfigPkValue = formShowParameter.getCustomParam("eafc_floor_config_base_id");
        if (floorConfigPkValue != null) {
            this.jumpFromBoxList(floorConfigPkValue);
        }
    }

    /**
     * From a floor config it loads the shelf, then finds the store that owns the shelf's area. It
     * expands the store node and, where an area entry exists, the area node too, focuses the shelf
     * node and opens the floor list with the given floor preselected. Each expansion uses
     * loadChildNode, so the cached tree grows along the way.
     */
    private void jumpFromBoxList(Object floorConfigPkValue) {
        //找到该盒子对应的层档对象数据
        DynamicObject floorConfig = BusinessDataServiceHelper.loadSingle(floorConfigPkValue, "eafc_floor_config_base");
        DynamicObject shelfConfig = BusinessDataServiceHelper.loadSingle(floorConfig.get("eafc_shelf_fid"), "eafc_shelf_config");
        //查地点下是不是有多个区域，如果有根据区域进行展开
        DynamicObject storeConfigBase = BusinessDataServiceHelper.loadSingle("eafc_store_config_base", "id, eafc_entryentity.id", new QFilter[]{new QFilter("eafc_entryentity.id", "=", shelfConfig.get("eafc_area_fid"))});
        //是否需要展开二级节点
        boolean areaConfigFlag = true;
        // If no store has an entry with that area id, the area id is treated as a store pk, and
        // only the level-one node is expanded.
        if (storeConfigBase == null) {
            areaConfigFlag = false;
            storeConfigBase = BusinessDataServiceHelper.loadSingle(shelfConfig.get("eafc_area_fid"), "eafc_store_config_base");
        }
        //展开树结构
        final TreeView tree = (TreeView) this.getControl(TREE_ENTITY_NAME);
        //获取树结构数据
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(this.getView().getPageId() + ":" + ROOT_TREE_NODE), TreeNode.class);
        // The level-one node is looked up in the copy deserialized at the start of this method.
        // loadChildNode fills its children on that same object, which lets the later shelf lookup
        // in rootNode find nodes added here.
        String levelOneNodeId = LEVEL_ONE.concat(":").concat(String.valueOf(storeConfigBase.getPkValue()));
        TreeNode levelOneNode = rootNode.getTreeNode(levelOneNodeId, 1);
        loadChildNode(levelOneNodeId, levelOneNode);
        tree.showNode(levelOneNodeId);
        // Level-two ids use the area pk, e.g. "2:2001". This step is needed so that the shelf node
        // "3:<shelf pk>" exists in rootNode before it is searched for.
        if (areaConfigFlag) {
            String levelTwoNodeId = LEVEL_TWO.concat(":").concat(shelfConfig.getString("eafc_area_fid"));
            TreeNode levelTwoNode = rootNode.getTreeNode(levelTwoNodeId, 2);
            loadChildNode(levelTwoNodeId, levelTwoNode);
            tree.showNode(levelTwoNodeId);
        }

        //展开层节列表页面
        List<TreeNode> treeNodeList = rootNode.getTreeNodeListById(new LinkedList<>(), LEVEL_THREE.concat(":").concat(String.valueOf(shelfConfig.getPkValue())), 3);
        //找到第一个node 设置为focusNode，找到第一个node的parent，强制展开node
        if (!CollectionUtils.isEmpty(treeNodeList)) {
            // If the shelf node is found, the first match is focused, its parent is expanded and
            // the floor list is opened filtered to that shelf. If no match is found, nothing is
            // focused or opened.
            TreeNode treeNode = treeNodeList.get(0);
            // 设置焦点状态
            tree.focusNode(treeNode);
            // 展开
            tree.showNode(treeNode.getParentid());
            QFilter filter = new QFilter("eafc_shelf_fid", "=", Long.parseLong(treeNode.getId().split(":")[1]));
            // Passing floorConfigPkValue makes openCustomBillListForm preselect that floor row in
            // the list.
            openCustomBillListForm("eafc_floor_config_base_pc", ResManager.loadKDString("库房-区域-柜子", "StoreConfigManageTreeFormPlugin_9", "eafc-store", new Object[0]), filter, floorConfigPkValue);
        }

    }


    /**
     * Opens a list that depends on the clicked node's level. A store node shows the shelves of all
     * its area entries, an area node shows its shelves, and a shelf node shows its floor configs.
     * Store and area clicks hide both shelf-only toolbar items, while shelf clicks show one of
     * them.
     */
    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        final String nodeId = (String) evt.getNodeId();
        // The root has no pk to filter on, so it opens no list and only hides the shelf-only
        // items.
        if ("-1".equals(nodeId)) {
            //如果是root节点则直接过滤
            this.getView().setVisible(Boolean.FALSE, ITEM_PRINT_BARCODE);
            this.getView().setVisible(Boolean.FALSE, ITEM_EAFC_ONSHELVES);
            return;
        }
        // For "2:2001", split gives level "2" and pk "2001". Ids without a ":" would make split[1]
        // fail, and only the root "-1" is such an id.
        final String[] split = nodeId.split(":");
        String level = split[0];
        if (LEVEL_ONE.equals(level)) {
            // If the store is not found, the empty list is used, and an "in" filter over no area
            // ids is passed to the shelf list.
            List areaPkValueList = Collections.EMPTY_LIST;
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(split[1]), EntityMetadataCache.getDataEntityType("eafc_store_config_base"));
            if (dynamicObject != null) {
                areaPkValueList = (List) dynamicObject.getDynamicObjectCollection("eafc_entryentity").stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            }
            // Shelves link to an area through "eafc_area_fid", so a store's shelves are found
            // through its entries' pks instead of the store pk.
            QFilter filter = new QFilter("eafc_area_fid", "in", areaPkValueList);
            openCustomBillListForm("eafc_shelf_config_pc", ResManager.loadKDString("库房", "StoreConfigManageTreeFormPlugin_10", "eafc-store", new Object[0]), filter, null);
            this.getView().setVisible(Boolean.FALSE, ITEM_PRINT_BARCODE);
            this.getView().setVisible(Boolean.FALSE, ITEM_EAFC_ONSHELVES);
        } else if (LEVEL_TWO.equals(level)) {
            // Area node: the pk after ":" is the area entry id that the shelves reference.
            QFilter filter = new QFilter("eafc_area_fid", "=", Long.parseLong(split[1]));
            openCustomBillListForm("eafc_shelf_config_pc", ResManager.loadKDString("库房-区域", "StoreConfigManageTreeFormPlugin_11", "eafc-store", new Object[0]), filter, null);
            this.getView().setVisible(Boolean.FALSE, ITEM_PRINT_BARCODE);
            this.getView().setVisible(Boolean.FALSE, ITEM_EAFC_ONSHELVES);
        } else if (LEVEL_THREE.equals(level)) {
            // Shelf node: opens floor configs whose "eafc_shelf_fid" is this shelf's pk.
            QFilter filter = new QFilter("eafc_shelf_fid", "=", Long.parseLong(split[1]));
            openCustomBillListForm("eafc_floor_config_base_pc", ResManager.loadKDString("库房-区域-柜子", "StoreConfigManageTreeFormPlugin_9", "eafc-store", new Object[0]), filter, null);
            //展示上架或者二维码打印
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object archiveBoxPkId = formShowParameter.getCustomParam("eafc_archive_box_id");
            //从档案盒打开时显示上架按钮，否则显示二维码打印按钮
            if (archiveBoxPkId != null) {
                this.getView().setVisible(Boolean.TRUE, ITEM_EAFC_ONSHELVES);
            } else {
                this.getView().setVisible(Boolean.TRUE, ITEM_PRINT_BARCODE);
            }
        }
    }

    /**
     * 打开列表界面
     */
    private void openCustomBillListForm(final String billFormId, final String title, final QFilter filter, Object selectedRowPkId) {
        // Opens the list form in the BILL_LIST_AREA container, replacing what was shown there. The
        // list is filtered by the given QFilter, and when a pk is given, that row is preselected.
        final ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(BILL_LIST_AREA);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(billFormId);
        final ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(filter);
        showParameter.setListFilterParameter(filterParameter);
        showParameter.setCaption(title);
        if (selectedRowPkId != null) {
            showParameter.setSelectedRow(selectedRowPkId);
        }

        this.getView().showForm(showParameter);
        // The new list's page id is cached after showForm, so that toolbar operations and status
        // changes target the list opened most recently.
        this.getPageCache().put(BILL_LIST_PAGE_CACHE, showParameter.getPageId());
    }

    /**
     * Called when the tree asks for the children of a node being expanded. No local node object is
     * passed, so only the control and the cached tree receive the children.
     */
    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {
        String nodeId = (String) treeNodeEvent.getNodeId();
        loadChildNode(nodeId, null);
    }

    /**
     * Fetches children for a level-one or level-two node, adds them to the tree control,
     * optionally attaches them to the caller's in-memory node, and writes them into the cached
     * tree. For a level-three id, nodeList stays null and that null is passed along unchanged.
     */
    private void loadChildNode(String nodeId, TreeNode treeNode) {
        final String[] split = nodeId.split(":");
        String level = split[0];
        List<TreeNode> nodeList = null;
        //判断自己所属于何处
        if (LEVEL_ONE.equals(level)) {
            nodeList = loadStoreConfigChildTreeNode(nodeId, Long.parseLong(split[1]));
        } else if (LEVEL_TWO.equals(level)) {
            nodeList = loadAreaConfigChildTreeNode(nodeId, Long.parseLong(split[1]));
        }
        final TreeView tree = (TreeView) this.getControl(TREE_ENTITY_NAME);
        tree.addNodes(nodeList);
        if (treeNode != null) {
            treeNode.setChildren(nodeList);
        }
        //存到缓存
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(this.getView().getPageId() + ":" + ROOT_TREE_NODE), TreeNode.class);
        // The node is looked up in a freshly deserialized copy with depth argument 4, so children
        // already attached to the caller's separate copy do not affect this lookup.
        TreeNode childNode = rootNode.getTreeNode(nodeId, 4);
        childNode.addChildren(nodeList);
        // The updated tree is written back so that later searches and focus lookups see the
        // expanded children.
        this.getPageCache().put(this.getPageCache().getPageId() + ":" + ROOT_TREE_NODE, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * 加载节点
     *
     * @param parentId     parentid
     * @param pkValue      业务id
     */
    private List<TreeNode> loadStoreConfigChildTreeNode(final String parentId, Object pkValue) {
        // Turns each area entry of the store into an unopened level-two node "2:<entry pk>"
        // labelled with the area name.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, EntityMetadataCache.getDataEntityType("eafc_store_config_base"));
        DynamicObjectCollection areaCollection = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
        dynamicObject.getBoolean("eafc_area_config");
        // A store with no area entries yields an empty list, so the expanded node gets no
        // children.
        if (CollectionUtils.isEmpty(areaCollection)) {
            return Collections.EMPTY_LIST;
        }
        List<TreeNode> nodeList = new ArrayList<>();
        for (DynamicObject object : areaCollection) {
            TreeNode childNode = new TreeNode(parentId, LEVEL_TWO.concat(":").concat(String.valueOf(object.getPkValue())), object.getString("eafc_area_name"), true);
            //默认不展开
            childNode.setIsOpened(false);
            nodeList.add(childNode);
        }
        return nodeList;
    }

    /**
     * Queries shelves by area id, loading only id, name and status, and builds level-three leaf
     * nodes labelled 【status label】 plus name, coloured by status.
     */
    private List<TreeNode> loadAreaConfigChildTreeNode(final String parentId, Object pkValue) {
        final QFilter filter = new QFilter("eafc_area_fid", "=", pkValue);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_shelf_config", "id, eafc_shelf_name, eafc_shelf_status", new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Collections.EMPTY_LIST;
        }
        List<TreeNode> nodeList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The status code is mapped through ShelfConfigStatusEnum, which supplies both the
            // label and the colour. enable and disable use the same format when they update a
            // node.
            ShelfConfigStatusEnum statusEnum = ShelfConfigStatusEnum.getEnumByCode(dynamicObject.getString("eafc_shelf_status"));
            String treeText = "【" + statusEnum.getValue() + "】" + dynamicObject.getString("eafc_shelf_name");
            // The last constructor argument is false here but true for store and area nodes.
            final TreeNode childNode = new TreeNode(parentId, LEVEL_THREE.concat(":").concat(String.valueOf(dynamicObject.getPkValue())), treeText, false);
            childNode.setColor(statusEnum.getColor());
            childNode.setIsOpened(false);
            nodeList.add(childNode);
        }
        return nodeList;

    }

    /**
     * Steps through nodes whose text matches the search, moving to the next match each time Enter
     * is pressed with the same text. The match list, the current list, the last text and the next
     * index are all kept in the page cache under keys prefixed by the page id.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void search(final SearchEnterEvent searchEnterEvent) {
        // The searched text is cached before comparison, so the next press compares against this
        // one.
        final IPageCache pageCache = this.getPageCache();
        final String searchText = searchEnterEvent.getText();
        //当前查询的节点
        final String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        //获得所有匹配的节点
        final String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        //上一次查询字符串
        final String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        //当前节点所在列表中的位置
        final String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";

        //获取上一次查询字符串
        final String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        //正在查询的字符串写入缓存
        pageCache.put(oldSearchTextCacheKey, searchText);
        final String matchNodesCache = pageCache.get(matchNodesCacheKey);
        final String rootNodeStr = pageCache.get(this.getView().getPageId() + ":" + ROOT_TREE_NODE);
        final TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        List<TreeNode> treeNodes;
        //查询内容与上一次查询内容不同 或者 缓存的匹配node为空的时候,重新加载
        if (oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache)) {
            //从所有的节点中进行检索
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, node -> loadChildNode(node.getId(), node), 4);
            // Rebuilds when a previous text exists and differs from this one, or when no matches
            // are cached. The text search loads children through loadChildNode as it descends,
            // which expands and caches more of the tree. The index restarts at 0.
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            //文本框没变化,直接从列表中检索
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            // The same text was entered again, so the cached list is reused. The current list is
            // preferred, and the match list is the fallback.
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // With no matches, the search is rerun once with the same text, the results are cached and
        // a "not found" tip is shown.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, node -> loadChildNode(node.getId(), node), 4);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项。", "StoreConfigManageTreeFormPlugin_12", "eafc-store", new Object[0]));
        } else {
            final TreeView treeView = getView().getControl(TREE_ENTITY_NAME);
            int indexCache;
            // The cached index is the next match to show. With 3 matches, successive presses show
            // 0, 1 and 2, and then the index 3 equals the size and wraps back to 0.
            if (!kd.bos.orm.util.StringUtils.isEmpty(pageCache.get(searchIndexCacheKey))) {
                indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }
                final TreeNode treeNode = treeNodes.get(indexCache);
                treeView.focusNode(treeNode);
                treeView.showNode(treeNode.getParentid());
                // Focusing and expanding alone do not open a list, so a click is simulated on the
                // match to run treeNodeClick and open its list.
                treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                indexCache++;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                // Without a cached index, the first match is only focused. No click is simulated,
                // and the index is set to 0.
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The current list is saved for the next press with the same text.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }


    /**
     * 获取当前focusNode
     */
    private TreeNode getFocusNode() {
        // Reads the focused node id from the tree control's state and resolves it in the cached
        // tree with depth argument 4. enable and disable search under this node for the shelf
        // nodes to recolour.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(this.getView().getPageId() + ":" + ROOT_TREE_NODE), TreeNode.class);
        TreeView tree = getView().getControl(TREE_ENTITY_NAME);
        TreeView.TreeState treeState = tree.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        return rootNode.getTreeNode(focusNodeId, 4);
    }


}
