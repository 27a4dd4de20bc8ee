// Stand-in of the kd.bos platform: plain saves to the stand-in store, and the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.save(objects[i]);
            pks[i] = objects[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        Store.save(object);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] objects, OperateOption option) {
        return Operations.execute("save", entityName, objects, option);
    }
}
