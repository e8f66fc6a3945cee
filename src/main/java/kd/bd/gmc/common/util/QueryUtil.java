package kd.bd.gmc.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询工具
 */
public class QueryUtil {

    /** The distinct values of one column. */
    public static Set<Object> querySingleCol(String entity, String field, QFilter[] filters) {
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, filters)) {
            values.add(row.get(field));
        }
        return values;
    }

    /** The base unit plus the units of the material's multi-unit rows of the given conversion type. */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String type) {
        List<Long> unitIds = new ArrayList<>();
        unitIds.add(baseUnitId);
        QFilter filter = new QFilter("material", "=", materialId).and(new QFilter("converttype", "=", type));
        for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit", "measureunitid", filter.toArray())) {
            unitIds.add(row.getLong("measureunitid"));
        }
        return unitIds;
    }
}
