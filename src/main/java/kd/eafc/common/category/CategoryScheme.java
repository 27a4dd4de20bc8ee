/*
 * Holds category rows in load order and answers three questions about them: the rows sorted by
 * code, the row of one business id, and that business's management standard. The management
 * standard is built on top of the row lookup.
 */
package kd.eafc.common.category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 全宗分类方案：分类设置（eafc_category_edit）的分类行
 */
public class CategoryScheme {
    private final List<DynamicObject> categories;

    public CategoryScheme(DynamicObject[] categories) {
        // Copies the array into the scheme's own list, so later changes to the caller's array do
        // not reach the scheme.
        this.categories = new ArrayList<>(Arrays.asList(categories));
    }

    /**
     * 按分类编码排序的分类行。下级分类的编码以上级编码开头，所以上级总排在下级之前
     */
    public DynamicObjectCollection getSortDynamicObjectCollection() {
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Sorts by code as text, and a missing code sorts as the text "null". For example, "02",
        // "0101" and "01" come out as "01", "0101", "02".
        categories.stream()
                .sorted(Comparator.comparing(o -> String.valueOf(o.getString("eafc_category_code"))))
                .forEach(result::add);
        return result;
    }

    /** 业务（eafc_category 指向的业务类型 id）的分类行；没有时为 null */
    public DynamicObject getCategoryDyObjByBusId(Long busId) {
        for (DynamicObject category : categories) {
            // A null busId never matches, so the loop ends in null. Otherwise the first row whose
            // business id equals busId is returned.
            if (busId != null && busId == category.getLong("eafc_category.id")) {
                return category;
            }
        }
        return null;
    }

    /** 业务的管理标准：分类行纳入管理（eafc_is_manager）时才有，否则为 null */
    public ManagementStandard getManagementStandard(Long busId) {
        DynamicObject category = getCategoryDyObjByBusId(busId);
        // Both a missing row and a row that is not marked for management give no standard.
        if (category == null || !category.getBoolean("eafc_is_manager")) {
            return null;
        }
        return new ManagementStandard(busId, category.getString("eafc_aggregation_level"));
    }
}
