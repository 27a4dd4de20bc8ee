/*
 * Writes behaviour log rows for a batch of archives, one row per archive, saved together in one
 * call.
 */
package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;

/**
 * 档案行为数据
 */
public class BehaviorSaveService {

    /**
     * One behaviour log row per archive: the behaviour, the archive's entity and pk, the user and
     * the time.
     */
    public static void saveBehavior(DynamicObject[] archives, String behavior) {
        if (archives == null || archives.length == 0) {
            return;
        }
        // One timestamp for the whole batch, so all rows from a call share the same time.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>(archives.length);
        for (DynamicObject archive : archives) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(FpyBehaviorLogConstant.DT);
            log.set("fpy_behavior", behavior);
            // The entity name comes from each archive's own type, so archives of different
            // entities can be logged together.
            log.set("fpy_archive_entity", archive.getDataEntityType().getName());
            log.set("fpy_archive_id", archive.getPkValue());
            log.set("fpy_user", RequestContext.get().getUserId());
            log.set("fpy_time", now);
            logs.add(log);
        }
        // Rows are saved only after all are built, so nothing is written if building a row fails.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
