package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 页面工具
 */
public class PageUtils {

    /** 数据与核准单位的关联表 */
    private static final String REL_ARC_ORG_DATA = "fpy_rel_arcorgdata";

    private PageUtils() {
    }

    /**
     * The archive orgs (eafc_arc_org ids) related to the given records of the form, without repeats.
     */
    public static List<Long> getDataRelArcOrg(String formId, List<Long> dataIds) {
        List<Long> result = new ArrayList<>();
        if (dataIds == null || dataIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("fpy_formid", "=", formId).and(new QFilter("fpy_data_pk", "in", dataIds));
        for (DynamicObject row : QueryServiceHelper.query(REL_ARC_ORG_DATA, "fpy_arcorg_pk", filter.toArray())) {
            long arcOrgId = row.getLong("fpy_arcorg_pk");
            if (arcOrgId != 0L && !result.contains(arcOrgId)) {
                result.add(arcOrgId);
            }
        }
        return result;
    }
}
