// Stand-in of the host platform: loads whole records from the in-memory store (the field list is not needed).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, "", new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.create(entity);
    }

    /**
     * Reads the store on each call and keeps no cache, unlike the platform helper, which serves
     * these records from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        Store.find(entity, filters).forEach(obj -> byId.put(obj.getPkValue(), obj));
        return byId;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, "", filters);
    }
}
