// Stand-in for the integration service and the budget systems behind it (an outside server). Its state is in
// the store: "isc_scheme" (number, entity, amountfield, url) names what a scheme or integration number moves and
// where, "isc_budget" (company, balance) holds each company's budget balance.
package outside.isc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class Service {

    /** The gateway to the first budget system: a check throws on an over-budget bill; a "...Return" check answers. */
    public Object invoke(String methodName, String targetJson) {
        JSONObject json = JSON.parseObject(targetJson);
        DynamicObject scheme = scheme(json.getString("iscnumber"));
        JSONObject data = json.getJSONObject("data");
        String shortage = shortage(data.getLong("costcompany"), data.getBigDecimal(scheme.getString("amountfield")));
        if (methodName.endsWith("Return")) {
            return "{\"isOverBudget\":" + (shortage != null) + "}";
        }
        if (shortage != null) {
            throw new IllegalStateException("BgControlException: " + shortage);
        }
        return null;
    }

    /** A service flow of the integration service calls the same budget check. */
    public Object execute(String flowNumber, String methodName, String targetJson) {
        return invoke(methodName, targetJson);
    }

    public Map<String, Object> getLinkMap(String iscNumber) {
        Map<String, Object> link = new HashMap<>();
        List<DynamicObject> found = Store.find("isc_scheme", new QFilter("number", "=", iscNumber));
        if (!found.isEmpty() && found.get(0).getString("url") != null) {
            link.put("url", found.get(0).getString("url"));
        }
        return link;
    }

    /** Copies a bill to the second budget system by a start scheme: its amount is taken from the company's budget. */
    public Map<String, Object> syncExecute(String schemeNumber, Map<String, Object> filter) {
        DynamicObject scheme = scheme(schemeNumber);
        DynamicObject bill = Store.load(scheme.getString("entity"), filter.get("id"));
        Map<String, Object> response = new HashMap<>();
        BigDecimal amount = bill.getBigDecimal(scheme.getString("amountfield"));
        String shortage = shortage(DynamicObject.refId(bill.get("costcompany")), amount);
        response.put("success", shortage == null);
        if (shortage != null) {
            response.put("msg", "budget occupation refused {" + shortage + "}");
            return response;
        }
        DynamicObject budget = budget(DynamicObject.refId(bill.get("costcompany")));
        budget.set("balance", budget.getBigDecimal("balance").subtract(amount));
        Store.save(budget);
        response.put("execution_state", "S");
        response.put("trigger_number", schemeNumber);
        return response;
    }

    private static DynamicObject scheme(String number) {
        List<DynamicObject> found = Store.find("isc_scheme", new QFilter("number", "=", number));
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no integration scheme " + number);
        }
        return found.get(0);
    }

    private static DynamicObject budget(Object companyId) {
        List<DynamicObject> found = Store.find("isc_budget", new QFilter("company", "=", companyId));
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no budget for company " + companyId);
        }
        return found.get(0);
    }

    /** Why the amount does not fit the company's balance, or null when it does. */
    private static String shortage(Object companyId, BigDecimal amount) {
        BigDecimal balance = budget(companyId).getBigDecimal("balance");
        return amount.compareTo(balance) > 0 ? "budget balance " + balance.toPlainString() + " is less than " + amount.toPlainString() : null;
    }
}
