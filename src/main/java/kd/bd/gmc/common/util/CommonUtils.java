package kd.bd.gmc.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bd.gmc.common.enums.EnableStatusEnum;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用工具
 */
public class CommonUtils {

    /** null, an empty string, collection or map, or an empty array */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /** 0 for null or blank */
    public static long stringToLong(Object obj) {
        return obj == null || obj.toString().isBlank() ? 0L : Long.parseLong(obj.toString().trim());
    }

    /** The enabled orgs (rows with id) where the current user holds permission on the entity. */
    public static DynamicObjectCollection getAllCuOrg(String entity) {
        Set<Object> orgIds = QueryUtil.querySingleCol("bos_permission", "org",
                new QFilter("user", "=", UserUtil.getUserID()).and(new QFilter("entity", "=", entity)).toArray());
        return QueryServiceHelper.query("bos_org", "id", new QFilter[] {
                new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()), new QFilter("id", "in", orgIds)});
    }
}
