/*
 * Lookups and checks used when importing expense data. Most methods find a record by its number in
 * the platform's cached base data (organisations, cost centres, currencies, users, expense items)
 * and return it, or null when none matches. The others derive values from such records: an
 * exchange rate, a user's main-job details, default project stakeholders and small JSON objects of
 * number and name. getCompany builds on orgFreeze and getExchangeRate on getCurrencyIdByNumber;
 * the checks return a message or a boolean rather than throwing.
 */
package kd.fi.er.opplugin.daily.web.importplugin.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 引入数据的公共查询与校验
 */
public class ImportUtils {

    /**
     * 费用承担部门须属于申请人公司，否则返回提示
     */
    public static String checkCostDeptSelectInRange(Long userId, Long companyId, Long costDeptId) {
        // Returns null when the department's company id equals companyId. The localized message is
        // returned both when no company is found for the department and when the company is a
        // different one.
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(costDeptId);
        if (company == null || !company.get("id").equals(companyId)) {
            return ResManager.loadKDString("费用承担部门不在申请人公司范围内。", "ImportUtils_0", "fi-er-opplugin");
        }
        return null;
    }

    public static Date formatDate(String date) throws ParseException {
        // A new formatter is made on each call, so no formatter is shared between threads. Text
        // that cannot be parsed from its start as yyyy-MM-dd throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd").parse(date);
    }

    /**
     * 该编码的核算组织，未封存
     */
    public static DynamicObject getCompany(String number) {
        // Only rows with isaccounting true can match the number. A match that orgFreeze reports as
        // frozen is turned into null, exactly like no match.
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("isaccounting", "=", true)});
        return company == null || orgFreeze((Long) company.getPkValue()) ? null : company;
    }

    public static DynamicObject getCostCenterByNumber(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    public static DynamicObject getCurrencyIdByNumber(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 原币到目标币的汇率：同币种为 1，否则取汇率表中业务日期有效的汇率
     */
    public static BigDecimal getExchangeRate(String fromCurrencyNumber, String toCurrencyNumber, String companyNumber, Date date) {
        // When both sides have the same currency number, the method returns 1 without any lookup.
        if (fromCurrencyNumber.equals(toCurrencyNumber)) {
            return BigDecimal.ONE;
        }
        // Both currency numbers must exist in bd_currency, because their ids are read straight
        // from the loaded rows. The rate is the exchangeRate entry of the returned map, cast to
        // BigDecimal.
        return (BigDecimal) CommonServiceHelper.getExchangeRateAndQuoteTypeNoDefault(null, null,
                (Long) getCurrencyIdByNumber(fromCurrencyNumber).getPkValue(), (Long) getCurrencyIdByNumber(toCurrencyNumber).getPkValue(), date).get("exchangeRate");
    }

    public static DynamicObject getOrgByNumber(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 默认干系人：申请人，当前用户不是申请人时也加入
     */
    public static JSONArray getProjectower(Long companyId, JSONObject applier, JSONObject currentUser) {
        JSONArray owners = new JSONArray();
        owners.add(applier);
        // The applier always comes first. The current user is added only when given and only when
        // their number differs: applier E11 with current user E11 gives one entry, while E11 with
        // E12 gives two.
        if (currentUser != null && !currentUser.getString("number").equals(applier.getString("number"))) {
            owners.add(currentUser);
        }
        return owners;
    }

    public static DynamicObject getUserByNumber(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name,enable,entryentity",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 人员信息：联系方式、主职岗位、主职部门（也作默认费用承担部门）及其所属公司
     */
    public static Map<String, Object> getUserMap(DynamicObject user) {
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("tel", user.getString("phone"));
        // Only the first job with ispartjob false is used, and the loop stops there. A user with
        // no such job gets a map holding only tel.
        for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
            if (!job.getBoolean("ispartjob")) {
                DynamicObject dept = BusinessDataServiceHelper.loadSingleFromCache(job.get("dpt.id"), "bos_org");
                Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(job.get("dpt.id"));
                userMap.put("applierpositionstr", job.getString("position"));
                userMap.put("org", dept);
                userMap.put("costdept", dept);
                // Stores only the id taken from the company map, or null when the department has
                // no company.
                userMap.put("company", company == null ? null : company.get("id"));
                break;
            }
        }
        return userMap;
    }

    /**
     * 费用项目可用：启用且为叶子节点
     */
    public static boolean isenableExpenseItem(String number, String entityName) {
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "id,enable,isleaf",
                new QFilter[]{new QFilter("number", "=", number)});
        // An unknown number gives false, as does an item that is disabled or is not a leaf.
        return item != null && item.getBoolean("enable") && item.getBoolean("isleaf");
    }

    /**
     * 组织是否已封存（isfreeze）
     */
    public static boolean orgFreeze(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        // An organisation that is not found in the cache counts as not frozen.
        return org != null && org.getBoolean("isfreeze");
    }

    public static boolean orgFreeze(Long orgId, String viewNumber) {
        return orgFreeze(orgId);
    }

    public static JSONObject packageJsonObject(DynamicObject obj) {
        return packageJsonObject(obj.get("number"), obj.get("name"));
    }

    public static JSONObject packageJsonObject(Object number, Object name) {
        JSONObject json = new JSONObject();
        json.put("number", number);
        json.put("name", name);
        return json;
    }
}
