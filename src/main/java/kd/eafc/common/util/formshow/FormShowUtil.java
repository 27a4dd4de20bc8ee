/*
 * Opens archive view forms modally in view state from any form view, one for a voucher by id and
 * one for a single file by base bill id with a caption.
 */
package kd.eafc.common.util.formshow;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 档案查看页面的打开方法
 */
public class FormShowUtil {

    /** 凭证查看页面 */
    public static final String VOUCHER_VIEW_FORM = "eafc_voucher_view";
    /** 单份档案查看页面 */
    public static final String SINGLE_FILE_VIEW_FORM = "eafc_single_file_view";

    /**
     * 以查看状态打开凭证类档案（业务类型为 PZ 的档案）
     */
    public static void showVoucherOfId(String voucherId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(VOUCHER_VIEW_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.VIEW);
        // The voucher id goes as a String, while baseBillId below stays a Long, so the two
        // receiving forms read different types.
        parameter.setCustomParam("voucherId", voucherId);
        view.showForm(parameter);
    }

    /**
     * 以查看状态打开单份档案
     */
    public static void showSingleFileOfBaseBillId(String caption, Long baseBillId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SINGLE_FILE_VIEW_FORM);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("baseBillId", baseBillId);
        view.showForm(parameter);
    }
}
