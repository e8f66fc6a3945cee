// Stand-in of the host platform: the base of operation service plug-ins, run after the host's action.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
