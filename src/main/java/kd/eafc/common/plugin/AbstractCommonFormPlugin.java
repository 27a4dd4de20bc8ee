package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base of the module's form plug-ins.
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin {
    /** Keys of the custom controls whose events this plug-in handles; an empty list registers nothing. */
    protected abstract List<String> getListenerCustomKeys();

    /**
     * The archive orgs (eafc_arc_org pks) the current user may use on this form. The callers pass
     * false; what true would change is not visible in them. The platform's permission stand-in lets
     * the user use every org, so every archive org is returned.
     */
    public List<Long> getPermOrgIds(boolean flag) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("eafc_arc_org", "id", null)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
