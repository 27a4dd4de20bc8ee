/*
 * Before a list opens, checks the eafc application license for the list's bill form id, or for the
 * form id when the parameter is not a list one. A failed check cancels the opening and shows the
 * license message.
 */
package kd.eafc.common.license;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 受产品许可控制的列表插件：列表打开前校验产品许可，许可无效时列表不打开，并提示许可信息
 */
public class LicenseListPlugin extends AbstractListPlugin {

    /** 电子会计档案应用 */
    private static final String APP_ID = "eafc";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        // For lists, the feature checked is the listed entity rather than the list form itself.
        String featureId = parameter instanceof ListShowParameter
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        LicenseCheckResult result = LicenseServiceHelper.checkLicense(APP_ID, featureId);
        if (!result.isPassed()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMessage());
        }
    }
}
