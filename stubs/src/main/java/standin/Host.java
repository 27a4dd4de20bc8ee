// Stand-in of the kd.bos platform's host: does what the platform does for this module's plug-ins -
// runs operations as a list's button does, runs scheduled tasks and upgrade services.
package standin;

import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.print.PrintJob;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;

public final class Host {
    private Host() {
    }

    public static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create " + className + ": " + e);
        }
    }

    /** Runs an operation on stored records, as a list's toolbar button does for the selected rows. */
    public static OperationResult runOperation(String entity, String opKey, List<Object> pks) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entity));
        return Operations.execute(opKey, entity, objects, OperateOption.create());
    }

    /** Runs a scheduled task as the platform's scheduler does. */
    public static void runTask(String taskClass) {
        AbstractTask task = (AbstractTask) instantiate(taskClass);
        task.execute(RequestContext.get(), new HashMap<>());
    }

    /** Runs an upgrade service as the platform's upgrader does after the upgrade's SQL. */
    public static UpgradeResult runUpgrade(IUpgradeService service, String runningVersion) {
        return service.afterExecuteSqlWithResult(runningVersion, "eafc", "1", "upgrade.sql");
    }

    /** Prints records with a print template, as the platform's print button does; returns the print file's path. */
    public static String print(String templateId, String formId, List<Object> pks) {
        PrintJob job = new PrintJob("host", formId);
        job.setBillIds(pks);
        job.setTemplateId(templateId);
        return PrintServiceHelper.createPdfUrl(java.util.Collections.singletonList(job));
    }
}
