// Stand-in of the host platform: the properties of an entity type, by name.
package kd.bos.dataentity.metadata;

import java.util.ArrayList;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        return stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }
}
