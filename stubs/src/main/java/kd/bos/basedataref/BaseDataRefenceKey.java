// Stand-in of the host platform: names an entity that references a record.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey) { this.refEntityKey = refEntityKey; }
    public String getRefEntityKey() { return refEntityKey; }
}
