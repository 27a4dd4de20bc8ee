/*
 * Builds field lists from entity metadata. It produces comma-separated select strings for loading
 * a bill with its header and entry fields, and it adds the field keys an operation plugin asks to
 * have loaded. Both walk the main entity's properties once, treat collection properties as entries
 * whose row properties are added, and drop duplicates through addIfAbsent.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 档案通用工具类
 */
public class EafcUtil {

    /**
     * 实体全部字段的查询字段串：主键、全部表头字段，以及每个分录的字段（"分录标识.字段"）
     *
     * @param entityName 实体编码
     * @return 以逗号分隔的字段串，可直接用于 BusinessDataServiceHelper.load
     */
    public static String getAllFieldSql(String entityName) {
        // A null entry set means every entry is included.
        return buildFieldSql(EntityMetadataCache.getDataEntityType(entityName), null);
    }

    /**
     * 实体指定部分的查询字段串：表头字段总是包含；entities 中列出的分录再加上其字段（"分录标识.字段"）。
     * entities 中的实体编码本身代表表头，空数组只取表头。
     *
     * @param entityName 实体编码
     * @param entities   要包含的分录标识
     * @return 以逗号分隔的字段串
     */
    public static String getAllFieldSql(String entityName, String[] entities) {
        // A null array becomes an empty set, so only header fields are returned; entry keys are
        // matched by exact name.
        Set<String> entryKeys = new HashSet<>();
        if (entities != null) {
            entryKeys.addAll(Arrays.asList(entities));
        }
        return buildFieldSql(EntityMetadataCache.getDataEntityType(entityName), entryKeys);
    }

    /**
     * 操作插件加载字段时，加入实体的全部字段（表头字段及各分录字段）
     *
     * @param e          准备字段事件参数
     * @param entityType 单据实体类型
     */
    public static void addFields(PreparePropertysEventArgs e, MainEntityType entityType) {
        if (e == null || entityType == null) {
            return;
        }
        // The event's own list is changed in place, so keys already requested stay and are not
        // repeated.
        List<String> fieldKeys = e.getFieldKeys();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                for (IDataEntityProperty rowProperty : rowType.getProperties()) {
                    // 分录行的主键和序号随分录加载，不是字段
                    String name = rowProperty.getName();
                    // Row fields are added by bare name with no entry prefix, so a name shared by
                    // two entries, or by an entry and the header, is added once; nested entries
                    // are skipped.
                    if (rowProperty instanceof DynamicCollectionProperty || "id".equals(name) || "seq".equals(name)) {
                        continue;
                    }
                    addIfAbsent(fieldKeys, name);
                }
            } else {
                addIfAbsent(fieldKeys, property.getName());
            }
        }
    }

    /**
     * entryKeys 为 null 时包含全部分录
     */
    private static String buildFieldSql(MainEntityType entityType, Set<String> entryKeys) {
        List<String> fields = new ArrayList<>();
        // id is added first so the key leads the string; if the properties list id again,
        // addIfAbsent skips it.
        fields.add("id");
        for (IDataEntityProperty property : entityType.getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                // When an entry set is given, entries not named in it are skipped whole.
                if (entryKeys != null && !entryKeys.contains(name)) {
                    continue;
                }
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                for (IDataEntityProperty rowProperty : rowType.getProperties()) {
                    if (!(rowProperty instanceof DynamicCollectionProperty)) {
                        // Entry fields are qualified with the entry key, e.g. entry entryentity
                        // with row field amount gives entryentity.amount; subentries are left out.
                        addIfAbsent(fields, name + "." + rowProperty.getName());
                    }
                }
            } else {
                addIfAbsent(fields, name);
            }
        }
        return String.join(",", fields);
    }

    /**
     * The linear contains check keeps first-seen order at O(n) per add.
     */
    private static void addIfAbsent(List<String> list, String value) {
        if (!list.contains(value)) {
            list.add(value);
        }
    }
}
