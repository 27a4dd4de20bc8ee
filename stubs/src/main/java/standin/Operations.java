// Stand-in of the kd.bos platform: the operation engine. Runs an entity's operation as its metadata
// defines it ({type, plugins, field, value}), with its op plug-ins on one instance, in a transaction;
// an operation the user holds no right to (standin.Records.DENIED_OPS) is refused.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;

public final class Operations {
    private Operations() {
    }

    private static final List<String> STANDARD = java.util.Arrays.asList("new", "save", "submit", "delete", "refresh", "newentry", "deleteentry");
    private static final List<String> STANDARD_DATA = java.util.Arrays.asList("save", "submit", "delete");

    /** Whether an operation key is one the platform knows on every form (new, save, submit, delete, refresh, newentry, deleteentry). */
    public static boolean isStandard(String opKey) {
        return STANDARD.contains(opKey);
    }

    /** The operation's definition; a plain "save", "submit" or "delete" needs none. */
    public static JSONObject definition(String entity, String opKey) {
        JSONObject op = Meta.get(entity).operation(opKey);
        if (op == null && STANDARD_DATA.contains(opKey)) {
            op = new JSONObject();
            op.put("type", opKey);
        }
        return op;
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        JSONObject op = definition(entity, opKey);
        if (op == null) {
            throw new KDBizException("Entity " + entity + " has no operation " + opKey);
        }
        if (Records.DENIED_OPS.contains(entity + "." + opKey)) {
            // The platform refuses an operation the user holds no right to, with a failed result.
            OperationResult denied = new OperationResult();
            denied.setSuccess(false);
            denied.setMessage("No right to the operation " + opKey + " of " + entity);
            return denied;
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object className : op.getJSONArray("plugins") == null ? new ArrayList<>() : op.getJSONArray("plugins")) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Host.instantiate(String.valueOf(className));
            plugin.setBillEntityType(EntityMetadataCache.getDataEntityType(entity));
            plugins.add(plugin);
        }
        OperationResult result = new OperationResult();
        if ("save".equals(op.getString("type")) || "submit".equals(op.getString("type"))) {
            // The must-input check: a record with a blank must-input field (metadata "mustInput") is left
            // out with an error, without an exception; the others go on.
            List<DynamicObject> valid = new ArrayList<>();
            for (DynamicObject object : objects) {
                String blank = Meta.get(entity).list("mustInput").stream()
                        .filter(field -> object.get(field) == null || "".equals(String.valueOf(object.get(field)))).findFirst().orElse(null);
                if (blank == null) {
                    valid.add(object);
                } else {
                    OperateErrorInfo error = new OperateErrorInfo();
                    error.setMessage("请填写“" + blank + "”。");
                    result.addErrorInfo(error);
                    result.setSuccess(false);
                }
            }
            if (valid.isEmpty() && !result.isSuccess()) {
                return result;
            }
            objects = valid.toArray(new DynamicObject[0]);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, objects);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, objects);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(begin);
                }
                apply(op, entity, objects);
            } catch (RuntimeException e) {
                tx.markRollback();
                OperateErrorInfo error = new OperateErrorInfo();
                error.setMessage(e.getMessage());
                result.addErrorInfo(error);
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                return result;
            }
        }
        for (DynamicObject object : objects) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        result.setBillCount(objects.length);
        return result;
    }

    /** The data effect of an operation type. */
    private static void apply(JSONObject op, String entity, DynamicObject[] objects) {
        String type = op.getString("type");
        String field = op.getString("field");
        for (DynamicObject object : objects) {
            switch (type) {
                case "save":
                case "submit":
                case "status":
                    if (field != null) {
                        object.set(field, op.get("value"));
                    }
                    Store.save(object);
                    break;
                case "delete":
                    Store.delete(entity, object.getPkValue());
                    break;
                default:
                    break;
            }
        }
    }
}
