/*
 * Helpers around volumes and base bills. They write back bills changed in memory, grouped by
 * entity, look up business type ids by number, and compute the first and last instant of a date's
 * year.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
        // LinkedHashMap keeps entities in the order first met, so groups are written in that
        // order; null entries are skipped.
        Map<String, List<DynamicObject>> objsByEntity = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            if (obj != null) {
                objsByEntity.computeIfAbsent(obj.getDataEntityType().getName(), k -> new ArrayList<>()).add(obj);
            }
        }
        for (List<DynamicObject> sameEntityObjs : objsByEntity.values()) {
            // Each group goes to its own update call, so a mixed array costs one call per entity.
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
        // A number that no record has gives an empty list; several records sharing the number give
        // all their ids.
        return QueryServiceHelper.queryPrimaryKeys("eafc_business_type",
                new QFilter("number", "=", number).toArray(), null, -1);
    }

    /**
     * 日期所在年度的起止时间：[0] 为 1 月 1 日 0 点整，[1] 为 12 月 31 日 23:59:59.999
     *
     * @param date 日期
     * @return 年度起止时间
     */
    public static Date[] getDateYearStartAndEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        // The date must be non-null; setTime reads it.
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // clear zeroes every field, hours down to milliseconds, before the year and January 1 are
        // set, so the time of day does not carry over.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        Date start = calendar.getTime();
        calendar.add(Calendar.YEAR, 1);
        // Worked: a mid-June date of year Y gives start Y-01-01 00:00:00.000; adding a year
        // reaches the next January 1, and minus 1 ms gives Y-12-31 23:59:59.999, all in the
        // default time zone.
        calendar.add(Calendar.MILLISECOND, -1);
        return new Date[]{start, calendar.getTime()};
    }
}
