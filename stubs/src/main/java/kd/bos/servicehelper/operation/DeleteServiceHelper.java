// Stand-in of the kd.bos platform: deletes matching records (with their entries) from the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
