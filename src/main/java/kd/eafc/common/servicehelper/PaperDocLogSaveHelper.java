/*
 * Writes the paper archive operation log. It creates one fpy_paperdoc_log row per archive, holding
 * the way, the box's id, number and shelf location, the archive's entity name and id, the current
 * user and a time. All rows are saved in one call.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.OrganizationWayEnum;

/**
 * 纸质档案操作日志（fpy_paperdoc_log）
 */
public class PaperDocLogSaveHelper {
    public static final String DT = "fpy_paperdoc_log";

    /**
     * One log row per archive for the box and the way. The box is taken from the first argument,
     * since the archives may already be out of it; no archives, no rows.
     */
    public static void batchSaveLog(DynamicObject box, OrganizationWayEnum way, DynamicObject[] archives) {
        if (archives == null || archives.length == 0) {
            return;
        }
        // One timestamp for the whole batch, so all rows written by one call share the same
        // fpy_optime.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>(archives.length);
        for (DynamicObject archive : archives) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(DT);
            // With any archives present, way and box must be non-null; both are dereferenced for
            // every row.
            log.set("fpy_way", way.getValue());
            log.set("fpy_box_id", box.getPkValue());
            log.set("fpy_box_no", box.getString("eafc_box_num"));
            // The box's shelf location reference is copied as it stands at call time.
            log.set("fpy_location", box.get("eafc_shelf_location_obj"));
            // The entity name is stored next to the id, since one call may log archives of
            // different entities.
            log.set("fpy_archive_entity", archive.getDataEntityType().getName());
            log.set("fpy_archive_id", archive.getPkValue());
            log.set("fpy_operator", RequestContext.get().getUserId());
            log.set("fpy_optime", now);
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
