// Stand-in of the host platform: an opened form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    void showTipNotification(String msg);

    void showMessage(String msg);

    void showOperationResult(OperationResult result);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showForm(FormShowParameter param);

    void close();

    OperationResult invokeOperation(String opKey);

    void setEnable(Boolean value, String... keys);

    void setVisible(Boolean value, String... keys);

    void updateView(String key);

    String getPageId();

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    <T> T getService(Class<T> type);
}
