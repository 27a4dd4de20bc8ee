// Stand-in of the kd.bos platform: an open page (form, bill or list) as its plug-ins see it.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** The control of a key in the form's metadata, or null. */
    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    /** An open page by its page id, or null. */
    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setFormTitle(LocaleString title);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result, String title);

    void openUrl(String url);
}
