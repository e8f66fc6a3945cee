// Stand-in of the host platform: the type of base data (entities with number and name).
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, Map<String, String> fields, Map<String, Map<String, String>> entries) {
        super(name, fields, entries);
    }

    public ISimpleProperty getPrimaryKey() {
        return () -> "id";
    }

    public String getNameProperty() {
        return "name";
    }
}
