// Stand-in for the host platform's code rule service over "bos_coderule" records (entity, org: null for every org,
// prefix, seriallength, lastserial): a number is the prefix and the next serial, zero-padded.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    /** The rule of the entity for the org, else the one for every org; null when there is none. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject dataEntity, String orgId) {
        List<DynamicObject> rules = Store.find("bos_coderule", new QFilter("entity", "=", entity), new QFilter("org", "=", orgId));
        if (rules.isEmpty()) {
            rules = Store.find("bos_coderule", new QFilter("entity", "=", entity), new QFilter("org", "is null", null));
        }
        return rules.isEmpty() ? null : new CodeRuleInfo(rules.get(0).getPkValue());
    }

    public static synchronized String getNumber(CodeRuleInfo info, DynamicObject dataEntity) {
        if (info == null) {
            return null;
        }
        DynamicObject rule = Store.load("bos_coderule", info.getId());
        int serial = rule.getInt("lastserial") + 1;
        rule.set("lastserial", serial);
        Store.save(rule);
        return String.format("%s%0" + Math.max(1, rule.getInt("seriallength")) + "d", rule.getString("prefix"), serial);
    }
}
