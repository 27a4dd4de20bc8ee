package kd.eafc.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开档案的公共页面
 */
public interface OpenCommonFormService {

    /** 打开档案盒所在的货位（库房实景树定位到该节点） */
    void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject box);

    /** 打开档案盒详情；关闭时回调 eafc_archer_box_info_callback */
    void openArchiveBoxInfoForm(AbstractFormPlugin plugin, DynamicObject box);
}
