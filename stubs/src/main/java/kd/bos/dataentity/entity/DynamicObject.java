// Stand-in of the kd.bos platform: a data object typed by metadata, with the platform's lenient getters.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import standin.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** An empty object: every getter reads as empty. */
    public DynamicObject() {
        this.type = null;
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        if (type == null || type.findProperty("id") == null) {
            return null;
        }
        return get("id");
    }

    public Object get(String key) {
        if (type == null) {
            return values.get(key);
        }
        DynamicProperty property = type.findProperty(key);
        if (property == null) {
            int dot = key.indexOf('.');
            if (dot > 0) {
                Object head = get(key.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
            }
            throw new KDBizException("Entity " + type.getName() + " has no field " + key);
        }
        if (property instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(key);
        }
        Object value = values.containsKey(key) ? values.get(key) : property.defaultValue();
        if (property.isRef() && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = Store.loadRef(property.getRefEntity(), value);
            values.put(key, ref);
            return ref;
        }
        return value;
    }

    public void set(String key, Object value) {
        if (type == null) {
            values.put(key, value);
            return;
        }
        DynamicProperty property = type.findProperty(key);
        if (property == null) {
            throw new KDBizException("Entity " + type.getName() + " has no field " + key);
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = getDynamicObjectCollection(key);
            rows.clear();
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        values.put(key, property.convert(value));
    }

    /** Whether a value was set or loaded for the key (the stand-in's own check). */
    public boolean containsProperty(String key) {
        return type != null ? type.findProperty(key) != null : values.containsKey(key);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public long getLong(String key) {
        return DynamicProperty.toBigDecimal(get(key)).longValue();
    }

    public int getInt(String key) {
        return DynamicProperty.toBigDecimal(get(key)).intValue();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof Date ? (Date) value : null;
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null ? BigDecimal.ZERO : DynamicProperty.toBigDecimal(value);
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicProperty property = type == null ? null : type.findProperty(key);
        if (!(property instanceof DynamicCollectionProperty)) {
            if (type == null) {
                return new DynamicObjectCollection();
            }
            throw new KDBizException("Entity " + type.getName() + " has no entry " + key);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(
                ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this);
        values.put(key, rows);
        return rows;
    }

    /** The value as stored, without resolving references (the stand-in's own accessor). */
    public Object getRaw(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return (type == null ? "DynamicObject" : type.getName()) + values;
    }
}
