// Stand-in of the host platform: what form to open and how.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private OperationStatus status;
    private final Map<String, Object> customParams = new HashMap<>();
    private String parentPageId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String appId;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public Object getCustomParam(String key) { return customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
}
