package kd.eafc.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 案卷与档号级单据工具
 */
public class VolumeUtil {

    private VolumeUtil() {
    }

    /**
     * 同步档号级单据数据：把内存中改过的单据按各自的实体类型立即写回（物量驾驶舱读取的就是这些数据）。空数组不做任何事。
     */
    public static void syncBaseBillData(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        SaveServiceHelper.update(objs);
    }

    /**
     * 日期所在年度的起止时间：[0] 为 1 月 1 日 0 点整，[1] 为 12 月 31 日 23:59:59.999
     */
    public static Date[] getDateYearStartAndEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        Date start = calendar.getTime();
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return new Date[]{start, calendar.getTime()};
    }

    /**
     * 业务类型（eafc_business_type）中编码为 number 的记录 id（Long）
     */
    public static List<Object> getBusinessIdByNumber(String number) {
        return QueryServiceHelper.queryPrimaryKeys("eafc_business_type",
                new QFilter("number", "=", number).toArray(), null, -1);
    }
}
