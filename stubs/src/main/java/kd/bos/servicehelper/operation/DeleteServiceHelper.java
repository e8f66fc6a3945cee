// Stand-in of the host platform: deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.find(entity, filters)) {
            Store.delete(entity, obj.getPkValue());
            count++;
        }
        return count;
    }
}
