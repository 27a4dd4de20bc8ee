/*
 * Helpers shared by the storage tests. addRow appends an entry row to a bill and fills it from
 * alternating name/value pairs. save persists one object and returns it for chaining. reload reads
 * a fresh copy by pk and entity name. id unboxes the pk.
 */
package kd.eafc.store.formplugin.manage;

import static kd.eafc.store.TestRecords.create;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records the storage tests make. */
final class StorageData {
    private StorageData() {
    }

    static DynamicObject addRow(DynamicObject bill, String entry, Object... keyValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        set(row, keyValues);
        return row;
    }

    static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    static DynamicObject reload(DynamicObject object) {
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName());
    }

    static long id(DynamicObject object) {
        // Throws ClassCastException if the pk is not a Long.
        return (Long) object.getPkValue();
    }

    private static void set(DynamicObject object, Object... keyValues) {
        // Pairs are read two at a time: an odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
    }
}
