/*
 * Serves F7 lookups by building the enabled-code filter and appending a filter to the list the
 * event will show; that event's show parameter must be a ListShowParameter or the cast fails.
 */
package kd.bd.gmc.common.f7;

import kd.bd.gmc.common.enums.EnableStatusEnum;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7 选择辅助
 */
public class F7Utils {

    /** 可用状态过滤 */
    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
    }

    /** 给 F7 列表追加过滤条件 */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }
}
