/*
 * Opens two modal forms for an archive box from a form plugin's view: the shelf ground form, keyed
 * by the box's shelf location, and the box detail form in edit state, whose closing calls back
 * into the same plugin. Each call reads only the box passed in and builds a fresh
 * FormShowParameter.
 */
package kd.eafc.common.service.impl;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.service.OpenCommonFormService;

/**
 * 打开档案的公共页面
 */
public class OpenCommonFormServiceImpl implements OpenCommonFormService {

    /**
     * The box must carry an eafc_shelf_location_obj reference; that location's primary key, not
     * the box's, goes to the ground form as eafc_floor_config_base_id.
     */
    @Override
    public void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject box) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_archive_ground");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("eafc_floor_config_base_id", box.getDynamicObject("eafc_shelf_location_obj").getPkValue());
        plugin.getView().showForm(parameter);
    }

    /**
     * Opened with a close callback, so when the detail form closes, the plugin passed in gets its
     * closed callback with action id eafc_archer_box_info_callback.
     */
    @Override
    public void openArchiveBoxInfoForm(AbstractFormPlugin plugin, DynamicObject box) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_archive_box_info");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        // The detail form caches the id as a String.
        parameter.setCustomParam("archiveBoxId", String.valueOf(box.getPkValue()));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "eafc_archer_box_info_callback"));
        plugin.getView().showForm(parameter);
    }
}
