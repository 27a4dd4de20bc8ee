package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 通用工具
 */
public class EafcUtil {

    /**
     * The select list of the named parts of the entity: its own name stands for the header fields,
     * an entry key for that entry's fields ("entry.field").
     */
    public static String getAllFieldSql(String entityName, String[] entities) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                if (contains(entities, name)) {
                    DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                    for (IDataEntityProperty rowProperty : rowType.getProperties()) {
                        fields.add(name + "." + rowProperty.getName());
                    }
                }
            } else if (!"id".equals(name) && (entities.length == 0 || contains(entities, entityName))) {
                fields.add(name);
            }
        }
        return String.join(",", fields);
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (value.equals(v)) {
                return true;
            }
        }
        return false;
    }
}
