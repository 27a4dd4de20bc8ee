/*
 * Lets the user browse store rooms, areas and shelves as a tree, open a matching list of shelf or
 * floor-part records in an embedded panel, and put archive boxes passed in by the caller onto one
 * selected floor part. The tree is built from enabled store-room records and kept as a JSON map in
 * a distributed cache per organization for ten minutes; every handler reads that same cached map.
 * Clicking a node shows a list form and remembers its page id in the page cache, and the shelve
 * button later reads that id to find the selected row. Shelving updates and saves each box, the
 * floor part and its shelf, then returns to the parent and closes.
 */
package kd.eafc.store.formplugin.store;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Node types are strings: "1" is a store room, "2" an area and "3" a shelf; tree building, the
 * list filter and the search handling all depend on them.
 */
public class ArchiveGroundTreeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    /**
     * redisCache
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * 文件核心键值
     */
    private static final String REDIS_KF_KEY = "KF:NUM";
    /**
     * 内部list表单id
     */
    private static final String INNER_LIST_PAGE_CACHE = "inner_list_pageid";
    /**
     * 上架按钮
     */
    private static final String EAFC_ONSHELVES = "eafc_onshelves";
    /**
     * 树容器标识
     */
    private static final String EAFC_TREEVIEW = "eafc_treeview";
    /**
     * 货架配置
     */
    private static final String EAFC_SHELF_CONFIG = "eafc_shelf_config";
    /**
     * 层格配置
     */
    private static final String EAFC_FLOOR_PART_CONFIG = "eafc_floor_config_base";


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(EAFC_ONSHELVES);
        // The tree control must exist on the form; its clicks come back to treeNodeClick.
        TreeView tree = this.getControl(EAFC_TREEVIEW);
        tree.addTreeNodeClickListener(this);
        Search search = this.getView().getControl("eafc_searchap");
        // The search box is optional, so its listener is only added when the control is found.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /**
     * 结构层级
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the shelve button is handled; any other key falls to default and does nothing.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case EAFC_ONSHELVES:
                // 获取list视图表单
                String pageId = this.getPageCache().get(INNER_LIST_PAGE_CACHE);
                // An empty page id means no tree node has been clicked yet, so there is no inner
                // list to pick from.
                if (StringUtils.isEmpty(pageId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中层节上架", "ArchiveGroundTreeFormPlugin_0", "eafc-store", new Object[0]));
                    return;
                }
                IListView view = (IListView) this.getView().getView(pageId);
                //获取物理id
                final String billFormId = view != null ? view.getBillFormId() : null;
                // Only a list of floor-part records qualifies; a room or area node opens a shelf
                // list, which ends in the same tip as having no list.
                if (view != null && EAFC_FLOOR_PART_CONFIG.equals(billFormId)) {
                    // Exactly one floor part must be selected, since all boxes go onto that one
                    // part.
                    if (view.getSelectedRows().size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条层节数据", "ArchiveGroundTreeFormPlugin_1", "eafc-store", new Object[0]));
                        return;
                    }
                    Object eafcFloorPartConfigId = view.getSelectedRows().get(0).getPrimaryKeyValue();
                    //层格配置对象
                    DynamicObject eafcFloorPartConfig = BusinessDataServiceHelper.loadSingle(eafcFloorPartConfigId, EAFC_FLOOR_PART_CONFIG);
                    // Capacity is checked twice: a full part is rejected here, and below the idle
                    // count must cover every box passed in. Example: total 10, used 8, idle 2
                    // passes this check, then three boxes fail the next one while two are
                    // accepted.
                    if (eafcFloorPartConfig.getLong("eafc_box_used") >= eafcFloorPartConfig.getLong("eafc_box_total")) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选层节容量已满请重新选择", "ArchiveGroundTreeFormPlugin_2", "eafc-store", new Object[0]));
                        return;
                    }
                    //档案盒id
                    List<Object> eafcArchiveBoxIds = (List<Object>) this.getView().getFormShowParameter().getCustomParam("eafc_archive_box_id");
                    // Without box ids from the caller nothing is done and no tip is shown.
                    if (eafcArchiveBoxIds == null) {
                        return;
                    }
                    if (eafcFloorPartConfig.getLong("eafc_box_idle") < eafcArchiveBoxIds.size()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选层节容量不足请重新选择", "ArchiveGroundTreeFormPlugin_3", "eafc-store", new Object[0]));
                        return;
                    }
                    // The parent receives the key eafc_onshelves as return data only after every
                    // box has been saved.
                    this.onshelves(eafcFloorPartConfig, eafcArchiveBoxIds);
                    this.getView().returnDataToParent("eafc_onshelves");
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中层节上架", "ArchiveGroundTreeFormPlugin_0", "eafc-store", new Object[0]));
                    return;
                }
            default:
                break;
        }
    }

    /**
     * 从档案盒跳过来的，展示用
     */
    private void jumpFromBoxList() {
        // Runs when the form is opened with a floor-part id: it finds the shelf that holds that
        // part and reveals it in the tree.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object eafcFloorConfigBaseId = formShowParameter.getCustomParam("eafc_floor_config_base_id");
        if (eafcFloorConfigBaseId != null) {
            DynamicObject eafcFloorPartConfig = BusinessDataServiceHelper.loadSingle(eafcFloorConfigBaseId, EAFC_FLOOR_PART_CONFIG);
            // The tree has no floor-part nodes, so the shelf node is the deepest one that can be
            // matched.
            DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(eafcFloorPartConfig.get("eafc_shelf_fid"), EAFC_SHELF_CONFIG);
            String eafcShelfConfigId = eafcShelfConfig.getString("id");
            //获取redis数据
            String content = CACHE.get(ArchiveGroundTreeFormPlugin.getCacheKey());
            // Falls back to rebuilding the tree when the cache entry has expired.
            JSONObject jsonObject = StringUtils.isEmpty(content) ? initRoot() : JSONObject.parseObject(content);
            for (String nodeId : jsonObject.keySet()) {
                TreeNode treeNode = jsonObject.getObject(nodeId, TreeNode.class);
                if (treeNode.getId().equals(eafcShelfConfigId)) {
                    TreeView tree = this.getView().getControl(EAFC_TREEVIEW);
                    // Ancestors are expanded before focusing so the shelf node is visible; the
                    // simulated click then opens the floor-part list, where treeNodeClick
                    // preselects the same part from the custom param.
                    getRootTree(tree, jsonObject, treeNode.getId());
                    tree.focusNode(treeNode);
                    tree.treeNodeClick("", treeNode.getId());
                    break;
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Nodes are cleared first so binding again does not duplicate them.
        TreeView treeView = this.getView().getControl(EAFC_TREEVIEW);
        treeView.deleteAllNodes();
        // initRoot also fills the cache when it is empty, so the later handlers read the same map.
        JSONObject jsonObject = initRoot();
        for (String key : jsonObject.keySet()) {
            TreeNode treeNode = jsonObject.getObject(key, TreeNode.class);
            // Only store-room nodes are added; areas and shelves are attached to them as children
            // in createStoreTree.
            if ("1".equals(treeNode.getType())) {
                treeView.addNode(treeNode);
            }
        }
        treeView.addTreeNodeClickListener(this);
        // Called last so the tree already holds its room nodes before a shelf is focused.
        this.jumpFromBoxList();
    }

    /**
     * 事件补充（搜索框）
     *
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        String text = evt.getText();
        //验证null
        if (StringUtils.isBlank(text)) {
            return;
        }
        if ("eafc_searchap".equals(key)) {
            //获取redis数据
            String content = CACHE.get(ArchiveGroundTreeFormPlugin.getCacheKey());
            JSONObject jsonObject = StringUtils.isEmpty(content) ? initRoot() : JSONObject.parseObject(content);
            // Stops at the first node, in the map's key order, whose text contains the input; the
            // type is not checked, so a room, area or shelf may match.
            for (String nodeId : jsonObject.keySet()) {
                TreeNode treeNode = jsonObject.getObject(nodeId, TreeNode.class);
                if (treeNode.getText().contains(text)) {
                    TreeView tree = this.getView().getControl(EAFC_TREEVIEW);
                    getRootTree(tree, jsonObject, treeNode.getId());
                    tree.focusNode(treeNode);
                    tree.treeNodeClick("", treeNode.getId());
                    break;
                }
            }
        }
    }

    /**
     * 树节点
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object id = evt.getNodeId();
        //获取redis数据
        String content = CACHE.get(ArchiveGroundTreeFormPlugin.getCacheKey());
        JSONObject jsonObject = StringUtils.isEmpty(content) ? initRoot() : JSONObject.parseObject(content);
        // The node is looked up in the cached map, keyed by node id, so its type is available.
        TreeNode currentNode = jsonObject.getObject(String.valueOf(id), TreeNode.class);
        //创建BOS LIST 列表对象
        ListShowParameter lsp = new ListShowParameter();
        // A generic list form is shown inside the eafc_box_data_list panel without a title; which
        // records it lists depends on the node type below.
        lsp.setFormId("bos_list");
        // 在面板容器中打开
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_box_data_list");
        // 设置不显示标题
        lsp.setShowTitle(false);
        // For a shelf node the list shows floor-part records whose shelf field equals the node id.
        if ("3".equals(currentNode.getType())) {
            //层节
            lsp.setBillFormId(EAFC_FLOOR_PART_CONFIG); //物理模型列表
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object eafcFloorConfigBaseId = formShowParameter.getCustomParam("eafc_floor_config_base_id");
            // When the form was opened with a floor-part id, that record is preselected in the
            // list.
            if (eafcFloorConfigBaseId != null) {
                //层节单据id
                lsp.setSelectedRow(eafcFloorConfigBaseId);
            }
            //定位到层节
            lsp.getListFilterParameter().setFilter(new QFilter("eafc_shelf_fid", "=", Long.valueOf(currentNode.getId())));
        } else if ("2".equals(currentNode.getType())) {
            // 货架区列表对象
            lsp.setBillFormId(EAFC_SHELF_CONFIG); //实体模型列表
            // For an area node the list shows the shelves in that area.
            lsp.getListFilterParameter().setFilter(new QFilter("eafc_area_fid", "=", Long.valueOf(currentNode.getId()))); //从表
        } else if ("1".equals(currentNode.getType())) {
            //货架列表对象
            lsp.setBillFormId(EAFC_SHELF_CONFIG); //实体模型列表
            // For a room node, shelves are matched against the primary keys of the room's area
            // entry rows, which are the area node ids.
            DynamicObject storeRoom = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNode.getId()), "eafc_store_config_base");
            lsp.getListFilterParameter().setFilter(new QFilter("eafc_area_fid", "in", storeRoom.getDynamicObjectCollection("eafc_entryentity")
                    .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()))); //从表
        }
        this.getView().showForm(lsp);
        // The page id is read after showForm and stored so click can later fetch this list view
        // and its selection.
        String pageId = lsp.getPageId(); //当前加载的表单的标识
        // 缓存标识
        this.getPageCache().put(INNER_LIST_PAGE_CACHE, pageId);
    }

    /**
     * 归档档案盒上架到每层实体模型
     *
     * @param eafcFloorPartConfig
     */
    private void onshelves(DynamicObject eafcFloorPartConfig, List<Object> eafcArchiveBoxIds) {
        // Each box is shelved and saved on its own; the same floor-part object is reused, so its
        // counts carry from one box to the next. Example: idle 2 with two boxes leaves idle 1
        // after the first, then 0 after the second, which also sets enable to "2".
        for (Object eafcArchiveBoxId : eafcArchiveBoxIds) {
            onshelvesDo(eafcFloorPartConfig, eafcArchiveBoxId);
        }
    }

    /**
     * For one box, the box gets its location and shelved status; the floor part and its shelf each
     * gain one used, lose one idle and get an entry row describing the box.
     */
    private void onshelvesDo(DynamicObject eafcFloorPartConfig, Object eafcArchiveBoxId) {
        //档案盒对象
        DynamicObject eafcArchiveBox = BusinessDataServiceHelper.loadSingle(eafcArchiveBoxId, "eafc_voucher_soft_box");
        //修改档案盒所在层格
        eafcArchiveBox.set("eafc_shelf_location_obj", eafcFloorPartConfig);
        //档案盒状态修改为上架
        eafcArchiveBox.set("eafc_box_status", EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue());
        //更新档案盒数据
        SaveServiceHelper.update(eafcArchiveBox);
        //处理层格数据 已用+1 空闲-1  空闲==0->禁用
        int eafcBoxIdle = eafcFloorPartConfig.getInt("eafc_box_idle") - 1;
        //层格已用
        eafcFloorPartConfig.set("eafc_box_used", eafcFloorPartConfig.getInt("eafc_box_used") + 1);
        //层格空闲
        eafcFloorPartConfig.set("eafc_box_idle", eafcBoxIdle);
        //空闲==0禁用
        if (eafcBoxIdle == 0) {
            //层格禁用
            eafcFloorPartConfig.set("enable", "2");
        }
        // The entry row copies box number, volume, name, business type, encrypt type and remark,
        // and keeps the box id.
        DynamicObjectCollection dynamicObjectCollection = eafcFloorPartConfig.getDynamicObjectCollection("eafc_entryentity");
        //新增一行数据
        DynamicObject dynamicItem = dynamicObjectCollection.addNew();
        dynamicItem.set("eafc_box_no", eafcArchiveBox.get("eafc_box_num"));
        dynamicItem.set("eafc_archive_num_no", eafcArchiveBox.get("eafc_volume"));
        dynamicItem.set("eafc_file_sign", eafcArchiveBox.get("eafc_box_name"));
        dynamicItem.set("eafc_business_type", eafcArchiveBox.get("eafc_business"));
        dynamicItem.set("eafc_encrypt_type", eafcArchiveBox.get("eafc_encrypt_type"));
        dynamicItem.set("eafc_desc", eafcArchiveBox.get("eafc_mask"));
        dynamicItem.set("eafc_box_fid", eafcArchiveBox.get("id"));
        // This save writes the new counts, the enable flag and the new row; the floor part is
        // saved again for each later box.
        SaveServiceHelper.save(new DynamicObject[]{eafcFloorPartConfig});

        //修改货架数据
        DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(
                eafcFloorPartConfig.get("eafc_shelf_fid"),
                EAFC_SHELF_CONFIG);
        // The shelf is loaded fresh for each box, so its counts come from the store after the
        // previous box's save; its idle count is not checked against zero.
        eafcShelfConfig.set("eafc_box_used", eafcShelfConfig.getInt("eafc_box_used") + 1);
        eafcShelfConfig.set("eafc_box_idle", eafcShelfConfig.getInt("eafc_box_idle") - 1);
        DynamicObjectCollection shelfCollection = eafcShelfConfig.getDynamicObjectCollection("eafc_entryentity");
        //新增货架从表一行数据
        DynamicObject shelfDynamicItem = shelfCollection.addNew();
        shelfDynamicItem.set("eafc_box_no", eafcArchiveBox.get("eafc_box_num"));
        shelfDynamicItem.set("eafc_archive_num_no", eafcArchiveBox.get("eafc_volume"));
        shelfDynamicItem.set("eafc_file_sign", eafcArchiveBox.get("eafc_box_name"));
        shelfDynamicItem.set("eafc_business_type", eafcArchiveBox.get("eafc_business"));
        shelfDynamicItem.set("eafc_encrypt_type", eafcArchiveBox.get("eafc_encrypt_type"));
        shelfDynamicItem.set("eafc_desc", eafcArchiveBox.get("eafc_mask"));
        shelfDynamicItem.set("eafc_box_fid", eafcArchiveBox.get("id"));
        SaveServiceHelper.save(new DynamicObject[]{eafcShelfConfig});
    }

    /**
     * 核心键值
     */
    public static String getCacheKey() {
        // The key is the fixed prefix followed by the current organization id, so each
        // organization has its own cached tree.
        return REDIS_KF_KEY + RequestContext.get().getOrgId();
    }

    /**
     * 加载save树
     */
    private JSONObject initRoot() {
        //获取redis数据
        String content = CACHE.get(ArchiveGroundTreeFormPlugin.getCacheKey());
        // On a cache miss the tree is built from the database and stored as a JSON map from node
        // id to node for 600 seconds; on a hit the cached text is parsed back.
        JSONObject treeObject = new JSONObject();
        if (StringUtils.isEmpty(content)) {
            List<TreeNode> storeTree = createStoreTree();
            for (TreeNode treeNode : storeTree) {
                treeObject.put(treeNode.getId(), treeNode);
            }
            String treeStruct = JSONObject.toJSONString(treeObject);
            CACHE.put(getCacheKey(), treeStruct, 10 * 60);
        } else {
            treeObject = JSONObject.parseObject(content);
        }
        return treeObject;
    }

    /**
     * Builds a flat list of every node, each room followed by its areas and each area by its
     * shelves, while also linking each child to its parent node.
     */
    private List<TreeNode> createStoreTree() {
        // Only enabled store rooms are loaded; areas and shelves are not filtered by enable.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] allStoreRoom = BusinessDataServiceHelper.load("eafc_store_config_base", "id,name,enable,eafc_entryentity.eafc_area_name", enableFilter.toArray());
        List<TreeNode> result = Lists.newArrayListWithExpectedSize(allStoreRoom.length);
        for (DynamicObject storeRoom : allStoreRoom) {
            Long storeRoomId = storeRoom.getLong("id");
            DynamicObjectCollection areaCollection = storeRoom.getDynamicObjectCollection("eafc_entryentity");
            boolean isRoomParent = false;
            // A room is marked as a parent only when it has at least one area row.
            if (CollectionUtils.isNotEmpty(areaCollection)) {
                isRoomParent = true;
            }
            TreeNode storeRoomTree = new TreeNode("", String.valueOf(storeRoomId),
                    storeRoom.getString("name"), isRoomParent);
            storeRoomTree.setType("1");
            result.add(storeRoomTree);
            for (DynamicObject storeArea : areaCollection) {
                Long storeAreaId = storeArea.getLong("id");
                QFilter qFilter = new QFilter("eafc_area_fid", "=", storeAreaId);
                // Shelves are queried once per area, so building costs one query per area.
                DynamicObject[] allShelf = BusinessDataServiceHelper.load("eafc_shelf_config", "id,billno,eafc_area_fid,eafc_shelf_name", qFilter.toArray());
                boolean isAreaParent = false;
                if (allShelf.length > 0) {
                    isAreaParent = true;
                }
                TreeNode storeAreaTree = new TreeNode(String.valueOf(storeRoomId), String.valueOf(storeAreaId),
                        storeArea.getString("eafc_area_name"), isAreaParent);
                storeAreaTree.setType("2");
                storeRoomTree.addChild(storeAreaTree);
                result.add(storeAreaTree);
                for (DynamicObject shelf : allShelf) {
                    String shelfName = shelf.getString("eafc_shelf_name");
                    Long shelfId = shelf.getLong("id");
                    // Shelves are leaves, since the tree holds no floor-part nodes.
                    TreeNode shelfTree = new TreeNode(String.valueOf(storeAreaId), String.valueOf(shelfId), shelfName, false);
                    shelfTree.setType("3");
                    storeAreaTree.addChild(shelfTree);
                    result.add(shelfTree);
                }
            }
        }
        return result;
    }

    /**
     * 将选中节点结构化
     *
     * @param tree
     * @param jsonObject
     * @param nodeId
     * @return
     */
    private TreeNode getRootTree(TreeView tree, JSONObject jsonObject, String nodeId) {
        // Expands the given node and walks up through parent ids, expanding each one, until a room
        // node or a node with no parent is reached, then returns that top node. Example: a shelf
        // expands the shelf, its area and its room, and returns the room.
        TreeNode treeNode = jsonObject.getObject(nodeId, TreeNode.class);
        //所有节点展开
        tree.expand(treeNode.getId());
        // This stop test keeps the recursion finite at root nodes, whose parent id is empty.
        if ("1".equals(treeNode.getType()) || StringUtils.isEmpty(treeNode.getParentid())) {
            return treeNode;
        }
        return getRootTree(tree, jsonObject, treeNode.getParentid());
    }
}
