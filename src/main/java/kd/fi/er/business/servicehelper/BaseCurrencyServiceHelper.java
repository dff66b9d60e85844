/*
 * Finds the base currency of the cost-bearing company, falling back to the applicant's company.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 本位币
 */
public class BaseCurrencyServiceHelper {

    /**
     * 费用承担公司的本位币（basecurrency），未设置时取申请人公司的本位币
     */
    public static DynamicObject getBaseCurrencyObject(Object companyId, Long costCompanyId) {
        // The cost company is tried first; a null id, a missing org or an org without basecurrency
        // moves on, and if neither yields one the result is null.
        for (Object orgId : new Object[]{costCompanyId, companyId}) {
            DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            if (org != null && org.get("basecurrency") != null) {
                return BusinessDataServiceHelper.loadSingleFromCache(org.get("basecurrency.id"), "bd_currency");
            }
        }
        return null;
    }
}
