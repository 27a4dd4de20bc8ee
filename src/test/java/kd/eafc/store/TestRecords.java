/*
 * Builds one record of the named entity from alternating field names and values, saves it and
 * returns it so callers can read its primary key; with no pairs it is saved as newDynamicObject
 * made it.
 */
package kd.eafc.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records the tests make: a new object of the entity with the given field values, saved. */
public final class TestRecords {
    private TestRecords() {
    }

    public static DynamicObject create(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs are read two at a time: an odd count fails on the missing last value, and a name
        // that is not a String fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
