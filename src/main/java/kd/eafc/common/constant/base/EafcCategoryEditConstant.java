/*
 * Lists the paper management modes stored on a category row.
 * CategoryManagerHelper.getPaperManageMode returns these raw strings, which can be compared with
 * getValue().
 */
package kd.eafc.common.constant.base;

/**
 * 分类设置（eafc_category_edit）常量
 */
public class EafcCategoryEditConstant {

    private EafcCategoryEditConstant() {
    }

    /** 纸质档案管理模式（eafc_paper_manage_mode）：1 按卷管理，2 按件管理 */
    public enum PaperManageMode {
        VAR_1("1", "按卷管理"),
        VAR_2("2", "按件管理");

        private final String value;
        private final String name;

        PaperManageMode(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
