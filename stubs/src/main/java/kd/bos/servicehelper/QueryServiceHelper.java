// Stand-in of the kd.bos platform: flat query rows (references as pks, one row per entry row when an
// entry's fields are selected), read from the stand-in store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityName);
        List<String> columns = new ArrayList<>();
        String entryKey = null;
        for (String column : selectFields.split(",")) {
            column = column.trim();
            if (column.isEmpty()) {
                continue;
            }
            columns.add(column);
            int dot = column.indexOf('.');
            if (entryKey == null && dot > 0 && entityType.findProperty(column.substring(0, dot)) instanceof DynamicCollectionProperty) {
                entryKey = column.substring(0, dot);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String column : columns) {
            rowType.addProperty(new DynamicProperty(column, "any", null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject object : Store.load(entityName, filters)) {
            List<DynamicObject> entryRows = entryKey == null ? Collections.singletonList(null)
                    : new ArrayList<>(object.getDynamicObjectCollection(entryKey));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String column : columns) {
                    Object value;
                    if (entryKey != null && column.startsWith(entryKey + ".")) {
                        value = entryRow == null ? null : entryRow.get(column.substring(entryKey.length() + 1));
                    } else {
                        value = object.get(column);
                    }
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    } else if (value instanceof LocaleString) {
                        value = ((LocaleString) value).getLocaleValue();
                    }
                    row.set(column, value);
                }
                result.add(row);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        // orderBy is ignored, so keys come in the order Store.load gives them, unlike the
        // platform, which sorts the keys by it.
        for (DynamicObject object : Store.load(entityName, filters)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(object.getPkValue());
        }
        return pks;
    }
}
