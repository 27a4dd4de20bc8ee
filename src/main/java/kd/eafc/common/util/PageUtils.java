package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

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

    /**
     * The records of the form (their pks) related to the given archive orgs, without repeats; none
     * for no orgs.
     */
    public static List<Long> getArcOrgRelData(String formId, List<Long> arcOrgIds) {
        List<Long> result = new ArrayList<>();
        if (arcOrgIds == null || arcOrgIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("fpy_formid", "=", formId).and(new QFilter("fpy_arcorg_pk", "in", arcOrgIds));
        for (DynamicObject row : QueryServiceHelper.query(REL_ARC_ORG_DATA, "fpy_data_pk", filter.toArray())) {
            long dataId = row.getLong("fpy_data_pk");
            if (dataId != 0L && !result.contains(dataId)) {
                result.add(dataId);
            }
        }
        return result;
    }

    /**
     * The archive orgs (eafc_arc_org ids) on which the current user holds the permission item of the
     * entity in the app; a permission on every org gives every archive org.
     */
    public static HasEafcPermOrgResult hasPermOrgIds(String appId, String entityId, String permItemId) {
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getUserId(), appId, entityId, permItemId);
        List<Long> orgIds = new ArrayList<>();
        if (permOrgResult.hasAllOrgPerm()) {
            for (Object pk : QueryServiceHelper.queryPrimaryKeys("eafc_arc_org", null, null, -1)) {
                orgIds.add((Long) pk);
            }
        } else {
            orgIds.addAll(permOrgResult.getHasPermOrgs());
        }
        return new HasEafcPermOrgResult(permOrgResult.hasAllOrgPerm(), orgIds);
    }
}
