/*
 * Reads the category setting rows of eafc_category_edit. defaultScheme wraps every row in a
 * CategoryScheme, while getPaperManageMode queries only the rows of one business number, without a
 * scheme. The constructor keeps neither argument, so every instance reads the same data.
 */
package kd.eafc.common.category;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分类设置的读取
 */
public class CategoryManagerHelper {
    private static final String CATEGORY_EDIT = "eafc_category_edit";

    /**
     * 分类设置只有默认方案，核准单位与应用不参与选择
     *
     * @param arcOrgId 核准单位
     * @param appId    应用
     */
    public CategoryManagerHelper(Long arcOrgId, String appId) {
    }

    /** 默认分类方案：全部分类行 */
    public CategoryScheme defaultScheme() {
        // An empty filter array adds no condition, so every category row is loaded into the
        // scheme.
        return new CategoryScheme(BusinessDataServiceHelper.load(CATEGORY_EDIT, "id", new QFilter[0]));
    }

    /**
     * 业务编码的纸质档案管理模式：1 按卷管理，2 按件管理；未配置时为 null
     */
    public static String getPaperManageMode(String businessNumber) {
        DynamicObject[] categories = BusinessDataServiceHelper.load(CATEGORY_EDIT, "eafc_paper_manage_mode",
                new QFilter("eafc_category.number", "=", businessNumber).toArray());
        for (DynamicObject category : categories) {
            String mode = category.getString("eafc_paper_manage_mode");
            // A row with a null or empty mode is skipped, so the first row that has a mode
            // decides. When no row has one, the loop ends and the method returns null.
            if (mode != null && !mode.isEmpty()) {
                return mode;
            }
        }
        return null;
    }
}
