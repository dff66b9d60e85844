package kd.fi.er.business.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用公共服务
 */
public class CommonServiceHelper {

    /** 冗余字段：费用承担公司、部门的编码（expcommitcomnum、expcommitdepnum） */
    public static DynamicObject executeRedundancyField(DynamicObject bill) {
        bill.set("expcommitcomnum", orgNumber(bill.get("costcompany")));
        bill.set("expcommitdepnum", orgNumber(bill.get("costdept")));
        return bill;
    }

    /**
     * 人员主职部门所属公司
     */
    public static Long getCompanyIdByUserId(Long userId) {
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        return deptId == null || deptId == 0L ? null : CoreBaseBillServiceHelper.initCompanyByDept(deptId);
    }

    public static Long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 原币到本位币的汇率（bd_exrate 中生效日期不晚于业务日期的最新一条）及报价方式，没有汇率时汇率为 null
     */
    public static Map<String, Object> getExchangeRateAndQuoteTypeNoDefault(Object companyId, Object costCompanyId,
            Long fromCurrencyId, Long toCurrencyId, Date bizDate) {
        Map<String, Object> result = new HashMap<>();
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate,indirectquote,effectdate",
                new QFilter[]{new QFilter("curr", "=", fromCurrencyId), new QFilter("tocurr", "=", toCurrencyId),
                        new QFilter("effectdate", "<=", bizDate == null ? new Date() : bizDate)}, "effectdate desc");
        DynamicObject latest = rates.stream().max((a, b) -> a.getDate("effectdate").compareTo(b.getDate("effectdate"))).orElse(null);
        result.put("exchangeRate", latest == null ? null : latest.getBigDecimal("rate"));
        result.put("quoteType", latest != null && latest.getBoolean("indirectquote") ? "1" : "0");
        return result;
    }

    private static String orgNumber(Object org) {
        DynamicObject stored = org == null ? null : BusinessDataServiceHelper.loadSingleFromCache(ErCommonUtils.getPk(org), "bos_org");
        return stored == null ? null : stored.getString("number");
    }
}
