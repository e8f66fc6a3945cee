// Stand-in of the host platform: permission checks against the permission bookkeeping entity.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entity,
            String permItemId) {
        return Store.find("bos_permission", new QFilter("user.id", "=", userId), new QFilter("org.id", "=", orgId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItemId)).isEmpty() ? 0 : 1;
    }
}
