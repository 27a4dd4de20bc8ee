// Stand-in of the kd.bos platform: one entity type per entity id, built from metadata/<id>.json.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            type = build(entityNumber);
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    private static MainEntityType build(String entityNumber) {
        Meta meta = Meta.get(entityNumber);
        if (meta.json.get("fields") == null && !meta.entity().equals(entityNumber)) {
            return getDataEntityType(meta.entity());
        }
        MainEntityType type = new MainEntityType(entityNumber);
        type.addProperty(new DynamicProperty("id", "long", null));
        for (Map.Entry<String, String> field : meta.fields().entrySet()) {
            type.addProperty(DynamicProperty.of(field.getKey(), field.getValue()));
        }
        for (Map.Entry<String, JSONObject> entry : meta.entries().entrySet()) {
            DynamicObjectType rowType = new DynamicObjectType(entry.getKey());
            rowType.setParent(type);
            rowType.addProperty(new DynamicProperty("id", "long", null));
            rowType.addProperty(new DynamicProperty("seq", "int", null));
            JSONObject fields = entry.getValue().getJSONObject("fields");
            if (fields != null) {
                for (String key : fields.keySet()) {
                    rowType.addProperty(DynamicProperty.of(key, fields.getString(key)));
                }
            }
            type.addProperty(new DynamicCollectionProperty(entry.getKey(), rowType));
        }
        return type;
    }
}
