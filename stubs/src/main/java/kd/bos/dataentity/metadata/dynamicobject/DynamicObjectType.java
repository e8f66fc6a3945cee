// Stand-in of the host platform: the type of a DynamicObject (an entity or an entry), with its fields' types.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, String> fields;
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, Map<String, String> fields, Map<String, Map<String, String>> entries) {
        this.name = name;
        this.fields = fields;
        entries.forEach((entry, entryFields) -> {
            Map<String, String> rowFields = new LinkedHashMap<>(entryFields);
            rowFields.put("id", "long");
            rowFields.put("seq", "long");
            this.entries.put(entry, new DynamicObjectType(entry, rowFields, Map.of()));
        });
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        fields.keySet().forEach(field -> properties.add((ISimpleProperty) () -> field));
        entries.keySet().forEach(entry -> properties.add((ISimpleProperty) () -> entry));
        return properties;
    }

    /** The declared type of a field (text, boolean, ..., or a referenced entity id), or null. */
    public String fieldType(String field) {
        return fields.get(field);
    }

    /** The row type of an entry, or null when the type has no such entry. */
    public DynamicObjectType entryType(String entry) {
        return entries.get(entry);
    }
}
