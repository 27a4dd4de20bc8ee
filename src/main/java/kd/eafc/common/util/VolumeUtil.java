package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 案卷及档号级单据工具类
 */
public class VolumeUtil {

    /**
     * 同步档号级单据数据：把调用方在内存中改过的单据（档号级单据，也可以是单据、发票档案）立即保存，
     * 之后的查询即可读到新值。每种实体按自己的类型保存；空数组不做任何事。
     *
     * @param objs 已修改的单据
     */
    public static void syncBaseBillData(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        Map<String, List<DynamicObject>> objsByEntity = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            if (obj != null) {
                objsByEntity.computeIfAbsent(obj.getDataEntityType().getName(), k -> new ArrayList<>()).add(obj);
            }
        }
        for (List<DynamicObject> sameEntityObjs : objsByEntity.values()) {
            SaveServiceHelper.update(sameEntityObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 业务类型（eafc_business_type）中编码为 number 的记录 id（Long）
     *
     * @param number 业务类型编码，如 FP
     * @return 记录 id
     */
    public static List<Object> getBusinessIdByNumber(String number) {
        return QueryServiceHelper.queryPrimaryKeys("eafc_business_type",
                new QFilter("number", "=", number).toArray(), null, -1);
    }
}
