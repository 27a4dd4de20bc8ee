package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 案卷工具
 */
public class VolumeUtil {

    /**
     * Saves the archive bills as they are in memory, each with its own entity type (base bills,
     * bills or invoices); an empty array saves nothing.
     */
    public static void syncBaseBillData(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        SaveServiceHelper.save(objs);
    }
}
