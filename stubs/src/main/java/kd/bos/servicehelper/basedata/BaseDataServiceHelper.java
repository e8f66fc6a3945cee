// Stand-in of the host platform: base data control (control view, strategy, org scope, assignment, create orgs).
// Host rule: an org may create base data of an entity only when it stands in the entity's control view.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {

    private static DynamicObject ctrl(String entity) {
        List<DynamicObject> rows = Store.find("bos_basedatactrl", new QFilter("entity", "=", entity));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject getCtrlview(String entity) {
        DynamicObject row = ctrl(entity);
        return row == null ? null : row.getDynamicObject("ctrlview");
    }

    public static String getBdCtrlStrgy(String entity, String orgId) {
        DynamicObject row = ctrl(entity);
        return row == null ? null : row.getString("ctrlstrategy");
    }

    /** Stand-in only: the orgs plus their superiors in the entity's control view (their long numbers' orgs). */
    public static Set<Long> withSuperiors(String entity, Set<Long> orgIds) {
        Set<Long> ids = new HashSet<>(orgIds);
        DynamicObject view = getCtrlview(entity);
        if (view == null) {
            return ids;
        }
        Set<String> numbers = new HashSet<>();
        for (DynamicObject row : Store.find("bos_org_structure", new QFilter("view.id", "=", view.getPkValue()),
                new QFilter("org.id", "in", orgIds))) {
            numbers.addAll(Arrays.asList(row.getString("longnumber").split("!")));
        }
        for (DynamicObject org : Store.find("bos_org", new QFilter("number", "in", numbers))) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        Set<Long> ids = BaseDataCtrlCacheMrg.get(type, entity + orgId);
        if (ids == null) {
            ids = new HashSet<>();
            Set<Long> orgs = withSuperiors(entity, Set.of(orgId));
            for (DynamicObject row : Store.find(entity, new QFilter("createorg.id", "in", orgs))) {
                ids.add(row.getLong("id"));
            }
            for (DynamicObject row : Store.find("bos_assigndata", new QFilter("entity", "=", entity),
                    new QFilter("org.id", "=", orgId))) {
                ids.add(row.getLong("dataid"));
            }
            BaseDataCtrlCacheMrg.put(type, entity + orgId, ids);
        }
        return new QFilter("id", "in", ids);
    }

    public static boolean isHasAssignData(String entity, Object dataId) {
        return !Store.find("bos_assigndata", new QFilter("entity", "=", entity), new QFilter("dataid", "=", dataId))
            .isEmpty();
    }

    /** The orgs where the user holds the entity's permission and that are in the entity's control view. */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> orgs = new ArrayList<>();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject view = getCtrlview(entity);
        for (DynamicObject row : Store.find("bos_permission", new QFilter("user.id", "=", userId),
                new QFilter("entity", "=", entity))) {
            long org = row.getLong("org_id");
            if (!orgs.contains(org) && view != null && !Store.find("bos_org_structure",
                    new QFilter("view.id", "=", view.getPkValue()), new QFilter("org.id", "=", org)).isEmpty()) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
