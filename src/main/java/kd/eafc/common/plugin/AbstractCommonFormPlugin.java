/*
 * Base form plug-in: subclasses name the custom controls they handle, and getPermOrgIds turns the
 * current form's app and form ids into the archive orgs the user may access, using PageUtils.
 */
package kd.eafc.common.plugin;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.util.PageUtils;

/**
 * Base of the module's form plug-ins.
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin {
    /** Keys of the custom controls whose events this plug-in handles; an empty list registers nothing. */
    protected abstract List<String> getListenerCustomKeys();

    /**
     * The archive orgs (eafc_arc_org pks) on which the current user holds this form's permission. The
     * callers pass false; what true would change is not visible in them.
     */
    public List<Long> getPermOrgIds(boolean flag) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The app and form ids are read from this view's show parameter on every call; nothing is
        // cached.
        return PageUtils.hasPermOrgIds(showParameter.getAppId(), showParameter.getFormId(), "47150e89000000ac").getHasPermOrgs();
    }
}
