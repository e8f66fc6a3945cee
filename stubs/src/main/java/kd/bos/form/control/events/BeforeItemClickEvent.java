// Stand-in of the host platform: event before a toolbar item click.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {
    private final String itemKey;
    private final String operationKey;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }
    public String getItemKey() { return itemKey; }
    public String getOperationKey() { return operationKey; }
}
