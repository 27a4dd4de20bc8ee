/*
 * Builds the shelf on/off management page: a category tree on the left and, for the selected node,
 * a set of tabs that each host an embedded list page. createMenuTree turns the sorted category
 * scheme into menu nodes. When a node is chosen, updateShowForm shows only the tabs configured for
 * that node's business number, opens or reuses one list page per tab through getCachePageId, and
 * restores the last active tab. The page cache is the shared state: it holds the serialized tree,
 * the selected node id, the last tab key, child page ids and each child list's saved filter.
 */
package kd.eafc.store.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.tree.TidyMenuSwitchCacheDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.enumz.PreArchiveReceptTipEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.treetab.AbstractTreeTabFormPlugin;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VoucherTidyTipUtil;

/**
 * @description: 上下架管理插件，基于树即页插件抽象类实现
 */
public class ShelfOnOffFormPlugin extends AbstractTreeTabFormPlugin {

	/**
	 * @description logger
	 */
	private static Log logger = LogFactory.getLog(ShelfOnOffFormPlugin.class);



	/**
	 * Page-cache key for the serialized menu tree; getSelectMenuDto reads it back and searches an
	 * empty list when the key is absent.
	 */
	public static final String TREE_BASE64_CACHE = "EAFC_TREE_BASE64_CACHE";
	/**
	 * 当前选中节点id缓存
	 */
	public static final String CURRENT_TREE_NODE_CACHE = "EAFC_CURRENT_TREE_NODE_CACHE";

	/**
	 * Page-cache key for the last activated tab; updateShowForm reactivates it only when the newly
	 * selected node still offers that tab.
	 */
	public static final String PREV_TAB_KEY_CACHE = "PREV_TAB_KEY_CACHE";
	
	/**
	 * Prefix of page-cache keys that hold a child list's filter values; the full key is this
	 * prefix followed by the child page key, so each business number and tab pair keeps its own
	 * entry.
	 */
	private static final String FILTER_CACHE_PREFIX = "CATEGORY_FILTER_CACHE_";



	@Override
	public void customEvent(CustomEventArgs e) {
		// Filters are copied before the superclass processes the event, so they are read from the
		// child pages as they stand at that moment.
		if ("getSelectedId".equals(e.getEventName())) {
			// 保存过滤条件到父页面缓存
			saveCurrentChildPageFilters();
		}
		super.customEvent(e);
	}

	/**
	 * Copies each open child list's cached filter values into this page's cache under
	 * FILTER_CACHE_PREFIX plus the child page key, one entry per tab of the selected node.
	 * getCachePageId passes that entry as the filter parameter when it opens a new list for the
	 * same key. Tabs without an open child view are skipped, and a blank filter leaves any earlier
	 * saved entry in place.
	 */
	private void saveCurrentChildPageFilters() {
		TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
		if (menuDto == null) {
			// With no selected node there are no child pages to read.
			return;
		}
		
		String busNum = menuDto.getBusNum();
		List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();
		
		for (TidyMenuTreeCategoryDto tipEnum : menuEnums) {
			String pageKey = getChildPageKey(busNum, tipEnum.getTabKey());
			IFormView childView = PageUtils.getChildView(getView(), pageKey);
			if (childView == null) {
				continue;
			}
			// 获取当前页面的过滤条件
			String cachedFilter = childView.getPageCache().get("filtercontainerap_cachedFilterValues");
			if (StringUtils.isNotBlank(cachedFilter)) {
				// 保存到父页面缓存
				getView().getPageCache().put(FILTER_CACHE_PREFIX + pageKey, cachedFilter);
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initMenu();
		initView();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * Turns the category scheme's sorted rows into menu nodes. Rows whose code is in DETAIL_LIST
	 * are dropped. Rows that are neither a standalone box nor of type eafc_archive_type or
	 * eafc_category are also dropped, as are rows that have a management standard whose
	 * PreArchiveReceptTipEnum entries are not all visible. A row whose pid is blank or "0" becomes
	 * a root; otherwise it hangs under a node kept earlier.
	 */
	protected List<TidyMenuTreeMenuDto> createMenuTree() {
		// 当前用户配置范围
		getCurrentBusinessMap();
		// 全宗分类
		CategoryScheme categoryScheme = this.getCategorySchemeCache();
		DynamicObjectCollection categoryCollection = categoryScheme.getSortDynamicObjectCollection();

		List<TidyMenuTreeMenuDto> menuDtoList = new ArrayList<>();
		List<TidyMenuTreeMenuDto> tempList = new ArrayList<>();
		TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"SHELF_ON_OFF"});
		for (int i = 0; i < categoryCollection.size(); i++) {
			DynamicObject categoryObj = categoryCollection.get(i);
			String pid = categoryObj.getString("pid");
			Long id = categoryObj.getLong("eafc_category.id");
			String categoryType = categoryObj.getString("eafc_category_type");
			String name = categoryObj.getString("eafc_category_description");
			String categoryCode = categoryObj.getString("eafc_category_code");
			String treeId = categoryObj.getString("id");


			// 明细列表分类直接跳过
			if (EafcCollectConstant.DETAIL_LIST.contains(categoryCode)) {
				continue;
			}

			String aggregLevelId = categoryObj.getString("eafc_aggregation_level");
			String isManager = categoryObj.getString("eafc_is_manager");
			Boolean isAloneBox = categoryObj.getBoolean("eafc_is_alone_box");


			// 保留 档案类型和 单据类型
			boolean keep = isAloneBox || ("eafc_archive_type".equals(categoryType)
					|| "eafc_category".equals(categoryType)
			);
			if (!keep) {
				continue;
			}

			// The row's own id becomes the node id, which is the value that child rows carry in
			// pid.
			TidyMenuTreeMenuDto treeMenuDto = new TidyMenuTreeMenuDto(treeId, categoryCode);
			treeMenuDto.setBusType(categoryType);
			// Falls back to the category's own name when the description is blank.
			String title = StringUtil.isBlank(categoryObj.getString("eafc_category_description")) ? categoryObj.getString("eafc_category.name")
					: categoryObj.getString("eafc_category_description");
			treeMenuDto.setTitle(title);
			treeMenuDto.setBusNum(categoryObj.getString("eafc_category.number"));
			treeMenuDto.setBusId(categoryObj.getLong("eafc_category.id"));
			ManagementStandard managementStandard = categoryScheme.getManagementStandard(treeMenuDto.getBusId());
			if(managementStandard != null) {
				managementStandard.getAggregLevel();
				// 存在不可见的页签时不展示该节点
				List<PreArchiveReceptTipEnum> tipEnums = PreArchiveReceptTipEnum.getEnumByBusNum(treeMenuDto.getBusNum());
				// allMatch is true for an empty list, so a business number with no tab entries
				// keeps its node.
				boolean allMatch = tipEnums.stream().allMatch(item -> item.isVisible());
				if(!allMatch) {
					continue;
				}
			}
			tempList.add(treeMenuDto);
			// The parent is searched only among nodes kept earlier in the loop, so parents must
			// precede children in the sorted collection. A child whose parent was skipped or comes
			// later is attached nowhere and is left out of the returned tree.
			if (StringUtils.isNotBlank(pid) && !"0".equals(pid)) {
				tempList.stream().filter(item -> item.getId().equals(pid)).findFirst().ifPresent(parent -> {
					parent.addChild(treeMenuDto);
				});
			} else {
				menuDtoList.add(treeMenuDto);
			}
		}

		// The root list is depth 0. Recursion stops once depth exceeds 5, so only levels 0 to 5
		// are visited.
		dealMenuDtoList(helper, menuDtoList, null, 0);
		
		return menuDtoList;
	}
	@Override
	protected void updateShowForm() {
		super.updateShowForm();
		TidyMenuTreeMenuDto currentMenuDto = getSelectMenuDto();
		String tabPageNum = "";
		if (currentMenuDto != null) {
			final Tab tabApControl = this.getControl("eafc_tabap");
			List<Control> tabAps = tabApControl.getItems();
			List<String> hideTips = new ArrayList<>();
			List<String> showTips = new ArrayList<>();
			TidyMenuSwitchCacheDto tidyMenuSwitchCacheDto = new TidyMenuSwitchCacheDto();
			List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();
			// With no configured entries the tip is shown and every tab keeps its previous
			// visibility.
			if (menuEnums == null || menuEnums.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("当前列表未配置任何纸档管理的单据类型，请在分类设置中进行配置", "ShelfOnOffFormPlugin_0", "eafc-store", new Object[0]));
				return;
			}
			for (int i = 0; i < tabAps.size(); i++) {
				// Every item of eafc_tabap is cast to TabPage, so the container must hold only tab
				// pages.
				TabPage tabAp = (TabPage) tabAps.get(i);
				if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(tabAp.getKey()))) {
					showTips.add(tabAp.getKey());
				}
				else {
					hideTips.add(tabAp.getKey());
				}
			}
			getView().setVisible(false, hideTips.toArray(new String[0]));
			getView().setVisible(true, showTips.toArray(new String[0]));
			// 预加载各页签对应的列表页面
			for (int i = 0; i < menuEnums.size(); i++) {
				TidyMenuTreeCategoryDto tipEnum = menuEnums.get(i);
				getCachePageId(tipEnum, currentMenuDto);
			}
			applyUpdateTabCount();
			String prevTabKey = getView().getPageCache().get(PREV_TAB_KEY_CACHE);
			// Example: with a previous key of eafc_tabpageap2 and entries for eafc_tabpageap1 and
			// eafc_tabpageap2, eafc_tabpageap2 is reactivated. If the new node offers only
			// eafc_tabpageap1, that first entry is activated and stored as the new previous key.
			if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(prevTabKey))) {
				tabApControl.activeTab(prevTabKey);
			}
			else {
				// 打开默认的第一个选项卡
				TidyMenuTreeCategoryDto tidyTipEnum = menuEnums.get(0);
				tabApControl.activeTab(tidyTipEnum.getTabKey());
				getView().getPageCache().put(PREV_TAB_KEY_CACHE, tidyTipEnum.getTabKey());
			}
		}
		else {
			getView().showTipNotification(ResManager.loadKDString("当前列表未配置任何纸档管理的单据类型，请在分类设置中进行配置", "ShelfOnOffFormPlugin_0", "eafc-store", new Object[0]));
		}
	}

	/**
	 * Walks the menu tree depth-first, handing each node to the recursive call as the parent of
	 * its children. For nodes of type eafc_business_type it looks up the shelf on/off entry for
	 * tab eafc_tabpageap1 and the user's permitted organizations for the mapped form.
	 */
	protected void dealMenuDtoList(TidyMenuTreeCategoryHelper helper, List<TidyMenuTreeMenuDto> menuDtoList,
			TidyMenuTreeMenuDto parent, int depth) {
		if (depth > 5) {
			return;
		}
		for (int i = 0; i < menuDtoList.size(); i++) {
			TidyMenuTreeMenuDto treeMenuDto = menuDtoList.get(i);
			Long busId = treeMenuDto.getBusId();
			String busNum = treeMenuDto.getBusNum();
			String busType = treeMenuDto.getBusType();
			if ("eafc_business_type".equals(busType)) {
				TidyMenuTreeCategoryDto tipEnum = helper.getShelfOnOffEnumByTabKeyBusNum("eafc_tabpageap1", busNum);
				String formId = EafcCollectConstant.getEntityMapByBusNum(tipEnum.getBusNum());
				// 扫描公共的权限过滤
				HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds(getView().getFormShowParameter().getAppId(), formId, "47150e89000000ac");
				List<Long> hasPermOrgIds = permOrgResult.getHasPermOrgs();

				MetadataUtil.getFormEntityType(tipEnum.getBillEntityId());
				QFilter[] commonFilter = tipEnum.getQfilter();
				QFilter[] filters;
				if (hasPermOrgIds == null || hasPermOrgIds.isEmpty()) {
					filters = commonFilter;
				}
				else {
					QFilter permFilter = new QFilter("eafc_arcorg", "in", hasPermOrgIds);
					QFilter[] allFilter = (QFilter[]) ArrayUtils.addAll(commonFilter, new QFilter[] { permFilter });
				}
			}
			List<TidyMenuTreeMenuDto> children = treeMenuDto.getChildren();
			if (children != null && !children.isEmpty()) {
				dealMenuDtoList(helper, children, treeMenuDto, depth + 1);
			}
		}
	}

	/**
	 * Names the one custom control whose events this page listens to.
	 */
	protected List<String> getListenerCustomKeys() {
		return Collections.singletonList("eafc_customcontrolap");
	}
	/**
	 * Resolves the selected node by searching the tree stored in the page cache for the node id
	 * also stored there. The result therefore reflects whatever tree and id were last written to
	 * the cache.
	 */
	public TidyMenuTreeMenuDto getSelectMenuDto() {
		String nodeId = getView().getPageCache().get(CURRENT_TREE_NODE_CACHE);
		// 获取树
		List<TidyMenuTreeMenuDto> treeMenu = (List<TidyMenuTreeMenuDto>) PageUtils
				.getPageCacheSerOrElse(getView().getPageCache(), TREE_BASE64_CACHE, new ArrayList<>());
		TidyMenuTreeMenuDto treeMenuDto = VoucherTidyTipUtil.getTreeMenuById(treeMenu, nodeId);
		logger.info("获取到的节点的id为：{}", nodeId);
		return treeMenuDto;
	}
	/**
	 * Returns the tab pages of eafc_tabap whose keys match the selected node's configured entries,
	 * in the container's order.
	 */
	protected List<TabPage> getCurrentTabsByMenu() {
		final Tab tabApControl = this.getControl("eafc_tabap");
		List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();
		List<Control> tabAps = tabApControl.getItems();
		return tabAps.stream()
				.filter(item -> menuEnums.stream().anyMatch(enumItem -> enumItem.getTabKey().equals(item.getKey()))).map(item -> (TabPage) item)
				.collect(Collectors.toList());
	}

	/**
	 * 根据左侧树选中的分类，判断当前案卷管理，可以进行进行的操作
	 *
	 * @return {@link List}<{@link TidyMenuTreeCategoryDto}>
	 */
	public List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum() {
		// Entries come from the SHELF_ON_OFF category helper and are keyed by the selected node's
		// business number, so a node must be selected before this is called.
		TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"SHELF_ON_OFF"});
		TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
		CategoryManagerHelper categoryManagerHelper = new CategoryManagerHelper(null, null);
		return helper.getShelfOnOffEnumByBusNum(menuDto.getBusNum());
	}

	/**
	 * Opens the list page for one tab of the selected node unless a page id is already cached for
	 * its child page key. A new page is a bos_list shown inside the tab itself, using the matching
	 * entry's bill form id, a caption made of the menu title plus the list suffix, and any filter
	 * saved for the same key. The returned value is the id found before opening, so it is blank
	 * when a page was just opened.
	 */
	public String getCachePageId(TidyMenuTreeCategoryDto tipEnum,TidyMenuTreeMenuDto currentMenuDto) {
		String pageKey = getChildPageKey(tipEnum.getBusNum(),tipEnum.getTabKey());

		String pageId = PageUtils.getChildPageIdCacheIfExist(getView(), pageKey);
		// 菜单名称
		String menuTitle = currentMenuDto.getTitle();
		String tabKey = tipEnum.getTabKey();
		TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"SHELF_ON_OFF"});
		if (StringUtils.isBlank(pageId)) {
			ListShowParameter lsp = new ListShowParameter();
			// Closing the list reports back to this plugin under the action id Tab_Call_Back_KEY.
			lsp.setCloseCallBack(new CloseCallBack(this, "Tab_Call_Back_KEY"));
			StyleCss css = new StyleCss();
			// 覆盖列表的左右外边距
			css.setMarginLeft("-10px");
			css.setMarginRight("-10px");
			lsp.getOpenStyle().getConfig();
			lsp.getOpenStyle().setInlineStyleCss(css);
			lsp.getOpenStyle().setShowType(ShowType.InContainer);
			lsp.setFormId("bos_list");
			lsp.setShowTitle(false);
			lsp.setShowQuickFilter(false);
			lsp.setLookUp(false);
			String busNum = tipEnum.getBusNum();
			String tipNum = tipEnum.getTabKey();
			Map<String, Object> params = new HashMap<>();
			params.put("FILTER_UNIQUE_ID_CACHE", tipEnum.getName());
			params.put("CUS_TYPE", BillTypeEnum.BoxOnOffForm.getName());
			
			// 获取父页面缓存的过滤条件
			String cachedFilter = getView().getPageCache().get(FILTER_CACHE_PREFIX + pageKey);
			if (StringUtils.isNotBlank(cachedFilter)) {
				params.put("filter", cachedFilter);
			}
			
			TidyMenuTreeCategoryDto tidyTipEnum = helper.getShelfOnOffEnumByTabKeyBusNum(tipNum, busNum);
			String billEntityId = tidyTipEnum.getBillEntityId();
			// 根据单据类型设置列表实体
			lsp.setBillFormId(billEntityId);
			lsp.setCaption(menuTitle + ResManager.loadKDString("列表", "ShelfOnOffFormPlugin_1", "eafc-store", new Object[0]));
			lsp.setCustomParams(params);
			// Targeting the tab key places the list inside that tab page rather than in a separate
			// window.
			lsp.getOpenStyle().setTargetKey(tabKey);
			getView().showForm(lsp);
			// Recording the new page id under the page key makes later calls reuse this page
			// instead of opening another.
			PageUtils.putChildPageIdCache(getView(), lsp.getPageId(), pageKey);
		}
		return pageId;
	}


	/**
	 * Maps a tab key to a localized caption template with one %s slot left unfilled for the caller
	 * to format. An unrecognized key yields an empty string.
	 */
	protected String getTabNameByKey(String tipNum) {
		String tabName = "";
		// 待整理-文件
		if (TAB_PAGEAP1.equals(tipNum)) {
			tabName = ResManager.loadKDString("待整理-文件(%s)", "ShelfOnOffFormPlugin_2", "eafc-store", new Object[0]);
		}
		else if (TAB_PAGEAP2.equals(tipNum)) {
			tabName = ResManager.loadKDString("待上架(%s)", "ShelfOnOffFormPlugin_3", "eafc-store", new Object[0]);
		}
		else if (TAB_PAGEAP3.equals(tipNum)) {
			tabName = ResManager.loadKDString("已上架(%s)", "ShelfOnOffFormPlugin_4", "eafc-store", new Object[0]);
		}
		else if (TAB_PAGEAP4.equals(tipNum)) {
			tabName = ResManager.loadKDString("待整理-案卷(%s)", "ShelfOnOffFormPlugin_5", "eafc-store", new Object[0]);
		}
		return tabName;
	}

}
