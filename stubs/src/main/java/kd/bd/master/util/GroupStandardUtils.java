// Stand-in of the host platform (another module of it): orgs whose group standards an org shares.
package kd.bd.master.util;

import java.util.Set;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class GroupStandardUtils {

    public static Set<Long> getGroupOrgId(String entity, Set<Long> orgIds) {
        return BaseDataServiceHelper.withSuperiors(entity, orgIds);
    }
}
