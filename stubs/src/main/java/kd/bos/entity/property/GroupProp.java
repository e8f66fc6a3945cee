// Stand-in of the host platform: the group field of a tree list.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;

public class GroupProp implements IDataEntityProperty {
    private final String name;
    private final BasedataEntityType entityType;
    private final String numberProp;
    private final String baseEntityId;

    public GroupProp(String name, BasedataEntityType entityType, String numberProp, String baseEntityId) {
        this.name = name;
        this.entityType = entityType;
        this.numberProp = numberProp;
        this.baseEntityId = baseEntityId;
    }
    public String getName() { return name; }
    public BasedataEntityType getEntityType() { return entityType; }
    public String getNumberProp() { return numberProp; }
    public String getBaseEntityId() { return baseEntityId; }
}
