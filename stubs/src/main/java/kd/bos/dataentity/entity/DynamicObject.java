// Stand-in of the host platform: a map-backed data entity, typed by its entity; values take the field's type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class DynamicObject {
    private static final String ID = "_id";
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    private String typeOf(String field) {
        return type == null ? null : type.fieldType(field);
    }

    private static boolean isReference(String fieldType) {
        return fieldType != null && Meta.of(fieldType) != null;
    }

    public Object get(String key) {
        if (type != null && type.entryType(key) != null) {
            return values.computeIfAbsent(key, k -> new DynamicObjectCollection());
        }
        if (key.endsWith(ID) && isReference(typeOf(key.substring(0, key.length() - 3)))) {
            Object id = values.get(key);
            return id == null ? 0L : id;
        }
        String refType = typeOf(key);
        if (isReference(refType)) {
            Object kept = values.get(key);
            Object id = values.get(key + ID);
            return kept != null ? kept : (id == null || Long.valueOf(0L).equals(id)) ? null : Store.get(refType, id);
        }
        if (values.get(key) == null && "long".equals(typeOf(key))) {
            return 0L;
        }
        return values.get(key);
    }

    public void set(String key, Object value) {
        String refType = key.endsWith(ID) && isReference(typeOf(key.substring(0, key.length() - 3)))
            ? typeOf(key.substring(0, key.length() - 3)) : null;
        if (refType != null) {
            key = key.substring(0, key.length() - 3);
        } else if (isReference(typeOf(key))) {
            refType = typeOf(key);
        }
        if (refType != null) {
            setReference(key, refType, value);
        } else {
            values.put(key, convert(typeOf(key), value));
        }
    }

    private void setReference(String key, String refType, Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        Long pk = id == null || id.toString().isBlank() ? 0L : Long.valueOf(id.toString());
        boolean keep = value instanceof DynamicObject && (pk == 0L || Store.get(refType, pk) == null);
        values.put(key, keep ? value : null);
        values.put(key + ID, pk);
    }

    private static Object convert(String fieldType, Object value) {
        if (fieldType == null || value == null && !"boolean".equals(fieldType)) {
            return value;
        }
        switch (fieldType) {
            case "text":
                return value instanceof LocaleString ? value.toString() : String.valueOf(value);
            case "combo":
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
            case "multilang":
                return value instanceof LocaleString ? value : new LocaleString(String.valueOf(value));
            case "boolean":
                return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
            case "long":
                return value instanceof Number ? ((Number) value).longValue()
                    : value.toString().isBlank() ? 0L : Long.valueOf(value.toString());
            case "decimal":
                return value.toString().isBlank() ? null : new BigDecimal(value.toString());
            default:
                return value;
        }
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
            : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || value.toString().isBlank() ? 0L
            : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public LocaleString getLocaleString(String key) {
        Object value = get(key);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public Object getPkValue() {
        return get("id");
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(type != null && getLong("id") != 0L && Store.get(type.getName(), getPkValue()) != null);
    }

    public IDataStorage getDataStorage() {
        return property -> values.get(property.getName());
    }

    /** A deep copy: entries are copied row by row, references are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(key);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            } else {
                copy.values.put(key, value);
            }
        });
        return copy;
    }
}
