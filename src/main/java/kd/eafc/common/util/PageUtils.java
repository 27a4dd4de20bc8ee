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

    /**
     * The archive orgs (eafc_arc_org) on which the current user holds the permission item of the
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

    /**
     * The pks of the records of the form related to the archive orgs (fpy_rel_arcorgdata), each
     * once; none for no orgs.
     */
    public static List<Long> getArcOrgRelData(String formId, List<Long> arcOrgIds) {
        List<Long> dataIds = new ArrayList<>();
        if (arcOrgIds == null || arcOrgIds.isEmpty()) {
            return dataIds;
        }
        QFilter filter = new QFilter("fpy_formid", "=", formId).and("fpy_arcorg_pk", "in", arcOrgIds);
        for (DynamicObject row : QueryServiceHelper.query("fpy_rel_arcorgdata", "fpy_data_pk", filter.toArray())) {
            Long dataId = row.getLong("fpy_data_pk");
            if (!dataIds.contains(dataId)) {
                dataIds.add(dataId);
            }
        }
        return dataIds;
    }
}
