// Stand-in of the host platform: a group field that references its own entity.
package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;

public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, BasedataEntityType entityType, String numberProp, String baseEntityId) {
        super(name, entityType, numberProp, baseEntityId);
    }
    public String getLongNumberDLM() { return "!"; }
}
