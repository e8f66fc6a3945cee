// Stand-in of the host platform: the plug-in and callback id told when a confirm is answered.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }
    public String getCallBackId() { return callBackId; }
    public Object getPlugin() { return plugin; }
}
