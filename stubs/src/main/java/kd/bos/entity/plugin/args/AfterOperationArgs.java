// Stand-in of the host platform: the arguments of an operation service plug-in's event after the operation.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
