/*
 * Runs a page with a menu tree in custom controls on the left and tabbed lists on the right.
 * initView reads the tree that initMenu cached, so initMenu must run first; otherwise no node is
 * selected. Node clicks arrive through customEvent, which records the node id in the page cache
 * and calls updateShowForm. Tab counts are refreshed when the countdown ends and a child page has
 * set the refresh flag, which is consumed so that each request refreshes once.
 */
package kd.eafc.common.plugin.treetab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.PageUtils;

/**
 * 树即页插件抽象类：左侧自定义控件中是菜单树，右侧页签中嵌入列表。基类建树并缓存，记住选中的节点，节点切换时调用
 * updateShowForm；子列表请求（父页面缓存 EAFC_APPLY_REFRESH_PAGE_TABS_CACHE 加倒计时 eafc_countdownap）时刷新页签上的数量
 */
public abstract class AbstractTreeTabFormPlugin extends AbstractCommonFormPlugin implements CountDownListener {

    /**
     * These tab keys match TidyMenuTreeCategoryHelper's TAB1 to TAB4, and tab definitions are
     * matched to tab pages by these strings.
     */
    public static final String TAB_PAGEAP1 = "eafc_tabpageap1";
    public static final String TAB_PAGEAP2 = "eafc_tabpageap2";
    public static final String TAB_PAGEAP3 = "eafc_tabpageap3";
    public static final String TAB_PAGEAP4 = "eafc_tabpageap4";

    private static final String TREE_CACHE = "EAFC_TREE_BASE64_CACHE";
    private static final String CURRENT_NODE_CACHE = "EAFC_CURRENT_TREE_NODE_CACHE";
    private static final String APPLY_REFRESH_TABS_CACHE = "EAFC_APPLY_REFRESH_PAGE_TABS_CACHE";
    private static final String COUNTDOWN = "eafc_countdownap";

    /**
     * Loaded lazily by getCategorySchemeCache and kept for the life of this plug-in instance.
     */
    private CategoryScheme categoryScheme;

    /** 菜单树的根节点 */
    protected abstract List<TidyMenuTreeMenuDto> createMenuTree();

    /** 当前选中的节点；没有时为 null */
    protected abstract TidyMenuTreeMenuDto getSelectMenuDto();

    /** 当前节点的页签定义 */
    protected abstract List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum();

    /** 当前节点显示的页签 */
    protected abstract List<TabPage> getCurrentTabsByMenu();

    /** 页签标题，含一个 %s 数量占位 */
    protected abstract String getTabNameByKey(String tabKey);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The countdown control is optional; without it this listener is not registered, so
        // requested count refreshes never run.
        CountDown countDown = this.getControl(COUNTDOWN);
        if (countDown != null) {
            countDown.addCountDownListener(this);
        }
    }

    /**
     * 建菜单树，以序列化形式缓存，并交给左侧的自定义控件显示
     */
    protected void initMenu() {
        List<TidyMenuTreeMenuDto> tree = createMenuTree();
        // Copied into an ArrayList so the cached value is Serializable whatever list type
        // createMenuTree returned.
        PageUtils.putPageCacheSer(this.getPageCache(), TREE_CACHE, (Serializable) new ArrayList<>(tree));
        for (String key : getListenerCustomKeys()) {
            CustomControl control = this.getControl(key);
            if (control != null) {
                control.setData(tree);
            }
        }
    }

    /**
     * 初始显示：选中树的第一个节点（没有节点时不选），然后显示该节点的页签
     */
    protected void initView() {
        @SuppressWarnings("unchecked")
        List<TidyMenuTreeMenuDto> tree = (List<TidyMenuTreeMenuDto>) PageUtils.getPageCacheSerOrElse(this.getPageCache(),
                TREE_CACHE, new ArrayList<>());
        // With an empty tree, any previously cached node id stays, and updateShowForm still runs.
        if (!tree.isEmpty()) {
            this.getPageCache().put(CURRENT_NODE_CACHE, tree.get(0).getId());
        }
        updateShowForm();
    }

    /** 节点切换后刷新右侧页面；子类在此显示页签 */
    protected void updateShowForm() {
    }

    /**
     * 自定义控件事件：getSelectedId 表示用户选中了节点，参数为节点 id
     */
    public void customEvent(CustomEventArgs e) {
        if ("getSelectedId".equals(e.getEventName())) {
            // The argument is stored as sent, with no check that it is a node id in the cached
            // tree.
            this.getPageCache().put(CURRENT_NODE_CACHE, e.getEventArgs());
            updateShowForm();
        }
    }

    /**
     * 当前用户配置范围：默认分类方案中各业务编码对应的业务 id
     */
    protected Map<String, Long> getCurrentBusinessMap() {
        Map<String, Long> result = new LinkedHashMap<>();
        // Keys follow the scheme's sorted order; a repeated category number keeps its first
        // position but the id of its last row.
        for (DynamicObject category : getCategorySchemeCache().getSortDynamicObjectCollection()) {
            result.put(category.getString("eafc_category.number"), category.getLong("eafc_category.id"));
        }
        return result;
    }

    /** 全宗分类方案，本页面内只取一次 */
    protected CategoryScheme getCategorySchemeCache() {
        if (categoryScheme == null) {
            categoryScheme = new CategoryManagerHelper(null, null).defaultScheme();
        }
        return categoryScheme;
    }

    /** 业务的页签内子页面在缓存中的键 */
    protected String getChildPageKey(String busNum, String tabKey) {
        // E.g. PZ and eafc_tabpageap2 give EAFC_CHILD_PAGE_PZ_eafc_tabpageap2.
        return "EAFC_CHILD_PAGE_" + busNum + "_" + tabKey;
    }

    /**
     * 刷新当前节点各页签标题上的数量：页签列表实体中符合页签过滤条件的记录数
     */
    protected void applyUpdateTabCount() {
        List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();
        for (TabPage tabPage : getCurrentTabsByMenu()) {
            for (TidyMenuTreeCategoryDto menuEnum : menuEnums) {
                if (menuEnum.getTabKey().equals(tabPage.getKey())) {
                    // Only tabs that are both shown and defined get a count, taken as the size of
                    // the full primary key list for the tab's filters.
                    int count = QueryServiceHelper.queryPrimaryKeys(menuEnum.getBillEntityId(), menuEnum.getQfilter(), null, -1).size();
                    // The count fills the %s of the title, e.g. a title "To shelve (%s)" with 7
                    // records reads "To shelve (7)".
                    tabPage.setText(new LocaleString(String.format(getTabNameByKey(tabPage.getKey()), count)));
                }
            }
        }
    }

    /**
     * 倒计时结束：子列表请求过刷新时更新页签数量
     */
    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        if (Boolean.TRUE.toString().equals(this.getPageCache().get(APPLY_REFRESH_TABS_CACHE))) {
            // The flag is removed before counting, so one request refreshes once even if counting
            // throws.
            this.getPageCache().remove(APPLY_REFRESH_TABS_CACHE);
            // Without a selected node the flag is still cleared, so that request is dropped.
            if (getSelectMenuDto() != null) {
                applyUpdateTabCount();
            }
        }
    }
}
