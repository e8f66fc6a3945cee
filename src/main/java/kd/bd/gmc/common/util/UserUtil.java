package kd.bd.gmc.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当前用户相关
 */
public class UserUtil {

    public static Long getUserID() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /** field in the ids of the sales channels whose users include the current user */
    public static QFilter getOwnerIdsQFilter(String field) {
        return new QFilter(field, "in", getOwnerIds());
    }

    /** The first of the current user's sales channels, or null. */
    public static Long getDefaultOwnerID() {
        List<Long> ids = getOwnerIds();
        return ids.isEmpty() ? null : ids.get(0);
    }

    private static List<Long> getOwnerIds() {
        return QueryServiceHelper.query("mdr_customer", "id",
                new QFilter("userentry.user", "=", getUserID()).toArray(), "id").stream()
                .map(row -> row.getLong("id")).distinct().toList();
    }
}
