// Stand-in of the kd.bos platform's host: the README's example. Plays the platform's scheduler for the
// auto-void task (job S5) on a few storage records it creates, and prints what changed.
package standin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        long day = 24L * 60 * 60 * 1000;
        DynamicObject overdue = storageOut("CK-1", new Date(System.currentTimeMillis() - day));
        DynamicObject notDue = storageOut("CK-2", new Date(System.currentTimeMillis() + day));
        DynamicObject storageIn = BusinessDataServiceHelper.newDynamicObject("fpy_storage_in");
        storageIn.set("billno", "RK-1");
        storageIn.set("billstatus", FpyStorageInConstant.Billstatus.VAR_1.getValue());
        storageIn.set("fpy_giveback", FpyStorageInConstant.FpyGiveback.VAR_1.getValue());
        storageIn.set("fpy_giveback_date", new Date(System.currentTimeMillis() - day));
        SaveServiceHelper.save(new DynamicObject[]{overdue, notDue, storageIn});

        Host.runTask("kd.eafc.store.task.StorageOutAutoInvalidTask");

        for (DynamicObject record : BusinessDataServiceHelper.load("fpy_storage_manage", "billno,billstatus,fpy_invalid_reason", null)) {
            System.out.println("fpy_storage_manage " + record.getString("billno") + ": billstatus="
                    + record.getString("billstatus") + ", reason=" + record.getString("fpy_invalid_reason"));
        }
        for (DynamicObject record : BusinessDataServiceHelper.load("fpy_storage_in", "billno,billstatus", null)) {
            System.out.println("fpy_storage_in " + record.getString("billno") + ": billstatus=" + record.getString("billstatus"));
        }
    }

    private static DynamicObject storageOut(String billNo, Date givebackDate) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fpy_storage_manage");
        record.set("billno", billNo);
        record.set("billstatus", FpyStorageManageConstant.Billstatus.VAR_1.getValue());
        record.set("fpy_giveback", FpyStorageManageConstant.FpyGiveback.VAR_1.getValue());
        record.set("fpy_giveback_date", givebackDate);
        return record;
    }
}
