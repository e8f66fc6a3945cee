// Stand-in of the host platform: event before a toolbar item click.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }
    public String getItemKey() { return itemKey; }
}
