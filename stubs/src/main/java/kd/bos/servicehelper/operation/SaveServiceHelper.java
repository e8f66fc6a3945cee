// Stand-in of the host platform: saves records into the in-memory store.
// Host rule: a number already used in the entity fails the save.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        for (DynamicObject obj : objs) {
            String number = obj.getString("number");
            if (number != null && !number.isBlank() && !Store.find(entity, new QFilter("number", "=", number),
                new QFilter("id", "!=", obj.getLong("id"))).isEmpty()) {
                return new OperationResult(false, "number " + number + " exists");
            }
        }
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return new OperationResult(true, "");
    }
}
