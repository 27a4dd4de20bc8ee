package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 档案通用工具
 */
public class EafcUtil {

    private EafcUtil() {
    }

    /**
     * 实体全部字段的查询字段串：id、表头全部字段，以及每个分录的字段（分录标识.字段）
     */
    public static String getAllFieldSql(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                String entryKey = property.getName();
                for (IDataEntityProperty entryProperty : ((DynamicCollectionProperty) property)
                        .getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.add(entryKey + "." + entryProperty.getName());
                }
            } else {
                fields.add(property.getName());
            }
        }
        return String.join(",", fields);
    }

    /**
     * 指定部分的查询字段串：实体自身标识表示 id 与表头字段，分录标识表示该分录的字段（分录标识.字段）。
     * 空数组取 id 与表头全部字段
     */
    public static String getAllFieldSql(String entityName, String[] entities) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> parts = Arrays.asList(entities);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                String entryKey = property.getName();
                if (parts.contains(entryKey)) {
                    for (IDataEntityProperty entryProperty : ((DynamicCollectionProperty) property)
                            .getDynamicCollectionItemPropertyType().getProperties()) {
                        fields.add(entryKey + "." + entryProperty.getName());
                    }
                }
            } else if (parts.isEmpty() || parts.contains(entityName)) {
                fields.add(property.getName());
            }
        }
        return String.join(",", fields);
    }
}
