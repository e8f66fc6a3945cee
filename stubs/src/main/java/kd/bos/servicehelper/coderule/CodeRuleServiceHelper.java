// Stand-in of the host platform: code rules (prefix + next number) from the code rule bookkeeping entity.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class CodeRuleServiceHelper {

    public static synchronized String getNumber(String entity, DynamicObject obj, String orgId) {
        List<DynamicObject> rules = Store.find("bos_coderule", new QFilter("entity", "=", entity));
        if (rules.isEmpty()) {
            return "";
        }
        DynamicObject rule = rules.get(0);
        long number = rule.getLong("nextnumber");
        rule.set("nextnumber", number + 1);
        Store.save(rule);
        return rule.getString("prefix") + number;
    }
}
