/*
 * Describes one tab of one business on the tree-tab page: the entity its list shows, a supplier
 * that builds the list's filters, and which list controls to hide or show. All fields are set once
 * in the constructor. Because the supplier runs on every getQfilter call, filters reflect settings
 * current at that moment.
 */
package kd.eafc.common.dto.tree;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;

/**
 * 树即页中一个业务的一个页签：页签打开的列表、列表的过滤条件、列表上显示和隐藏的控件
 */
public class TidyMenuTreeCategoryDto {
    private final String name;
    private final String busNum;
    private final String tabKey;
    private final String billEntityId;
    private final Supplier<QFilter[]> qfilter;
    private final Set<String> hideKeys;
    private final Set<String> showKeys;

    public TidyMenuTreeCategoryDto(String name, String busNum, String tabKey, String billEntityId,
            Supplier<QFilter[]> qfilter, Set<String> hideKeys, Set<String> showKeys) {
        this.name = name;
        this.busNum = busNum;
        this.tabKey = tabKey;
        this.billEntityId = billEntityId;
        this.qfilter = qfilter;
        this.hideKeys = hideKeys;
        this.showKeys = showKeys;
    }

    /** 页签的唯一名，如 PZ_TAB2 */
    public String getName() {
        return name;
    }

    public String getBusNum() {
        return busNum;
    }

    public String getTabKey() {
        return tabKey;
    }

    /** 页签内列表的实体 */
    public String getBillEntityId() {
        return billEntityId;
    }

    /** 页签列表的过滤条件，每次取都是新的条件 */
    public QFilter[] getQfilter() {
        // Each call runs the supplier again, so lookups inside it are repeated, and the caller
        // gets a new array it may change.
        return qfilter.get();
    }

    /** 列表上要隐藏（retHide）和要显示（retShow）的控件 */
    public Map<String, Set<String>> currentControlShow() {
        Map<String, Set<String>> result = new HashMap<>(2);
        // Both sets are copied into unmodifiable insertion-ordered sets, so callers cannot alter
        // this DTO's sets; a null set would throw here.
        result.put("retHide", Collections.unmodifiableSet(new LinkedHashSet<>(hideKeys)));
        result.put("retShow", Collections.unmodifiableSet(new LinkedHashSet<>(showKeys)));
        return result;
    }
}
